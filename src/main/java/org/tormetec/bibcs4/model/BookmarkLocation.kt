/*
 * Room entity that stores one Location per row for a bookmark, with ord giving its place among
 * that bookmark's locations.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting its bookmark deletes it.
 */
@Entity(foreignKeys = [ForeignKey(entity = Bookmark::class, parentColumns = ["id"], childColumns = ["bookmarkId"],
        onDelete = ForeignKey.CASCADE)])
class BookmarkLocation: Location(), Comparable<BookmarkLocation> {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var bookmarkId = 0L
    var ord: Int = 0

    /**
     * A bookmark's locations sort by ord alone, lowest first.
     */
    override fun compareTo(other: BookmarkLocation): Int = this.ord.compareTo(other.ord)
}
