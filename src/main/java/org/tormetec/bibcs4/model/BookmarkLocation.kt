package org.tormetec.bibcs4.model

class BookmarkLocation: Location(), Comparable<BookmarkLocation> {
    var id: Long = 0
    var bookmarkId = 0L
    var ord: Int = 0

    /**
     * Sorts by ord alone; id, bookmarkId and location fields are ignored.
     */
    override fun compareTo(other: BookmarkLocation): Int = this.ord.compareTo(other.ord)
}
