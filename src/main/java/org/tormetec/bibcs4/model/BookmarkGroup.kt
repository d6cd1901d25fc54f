/*
 * Room entity for an ordered, named group, which Gson also reads and writes through the exposed
 * id, ord and name fields.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity
class BookmarkGroup {
    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    @Expose
    var id: Long = 0

    @SerializedName("ord")
    @Expose
    var ord: Int = 0

    @SerializedName("name")
    @Expose
    var name: String = ""

    val isNew: Boolean
        get() = this.id <= 0L

    /**
     * Equality and hash use only id, so two unsaved groups, both at id 0, count as equal.
     */
    override fun equals(other: Any?): Boolean =
            if (other is BookmarkGroup) {
                this.id == other.id
            } else {
                super.equals(other)
            }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }
}
