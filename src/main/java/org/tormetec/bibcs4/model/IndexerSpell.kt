package org.tormetec.bibcs4.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A normalised word; the id comes from the indexer file.
 */
@Entity
class IndexerSpell {
    @PrimaryKey
    var id: Long = 0
    @ColumnInfo(name = "normalizedText")
    var spell = ""
        set(value) {
            field = value
            text = value
        }

    /**
     * The word offered as a search suggestion; the same as [spell].
     */
    var text = ""

    /**
     * Equality and hash use id only; spell text is ignored.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is IndexerSpell) {
            this.id == other.id
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
