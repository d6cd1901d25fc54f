/*
 * Room entity for a chapter, keyed by a generated id and tied to a book by bookId; Gson sees only
 * ord and size.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity
class Chapter(
        @SerializedName("ord")
        @Expose
        var ord: Int = 0,

        @SerializedName("size")
        @Expose
        var size: Int = 0): Comparable<Chapter> {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var bookId: Long = 0

    /**
     * Chapters sort by ord alone.
     */
    override fun compareTo(other: Chapter): Int = ord.compareTo(other.ord)
}
