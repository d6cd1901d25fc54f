/*
 * Holds a named reading position, either a book and chapter or an index into an explicit location
 * list, plus a scroll ratio. The list is serialized by Gson but ignored by Room. A book value of
 * -1, which is the no-argument default, marks an empty set.
 */
package org.tormetec.bibcs4.model

import androidx.room.Ignore
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class LocationSet {

    @Expose
    @SerializedName("name")
    var name: String = ""

    @Expose
    @SerializedName("book")
    var book: Int = -1

    @Expose
    @SerializedName("chapter")
    var chapter: Int = 0

    @Ignore
    @Expose
    @SerializedName("locations")
    var locations: List<Location> = emptyList()

    @Expose
    @SerializedName("scrollRatio")
    var scrollRatio: Float = -1f

    val isLimited: Boolean
        get() = locations.isNotEmpty()

    constructor()

    constructor(name: String, book: Int, chapter: Int, scrollRatio: Float) {
        this.name = name
        this.book = book
        this.chapter = chapter
        this.scrollRatio = scrollRatio
    }

    /**
     * List mode: book is set to 0 so that isEmpty is false, and chapter holds currentIndex into
     * locations.
     */
    constructor(name: String, locations: List<Location>, currentIndex: Int, scrollRatio: Float) {
        this.name = name
        book = 0
        chapter = currentIndex
        this.locations = locations
        this.scrollRatio = scrollRatio
    }

    override fun toString(): String = name

    fun isEmpty(): Boolean {
        return book == -1
    }

    companion object {

        val EMPTY = LocationSet()
    }

}
