/*
 * Room entity for a saved passage: book, chapter, text, coords and comment, plus a TextSelection
 * that handles position checks through contains.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Favorite {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var book: Int = 0
    var chapter: Int = 0
    var text: String = ""
    var coords: String = ""
    var comment: String = ""
    var selection: TextSelection = TextSelection.EMPTY

    fun contains(line: Int, index: Int): Boolean = selection.contains(line, index)

    /**
     * Equality and hash use id only.
     */
    override fun equals(other: Any?): Boolean =
            if (other is Favorite) {
                this.id == other.id
            } else {
                super.equals(other)
            }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
