package org.tormetec.bibcs4.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Chapter(
        @SerializedName("ord")
        @Expose
        var ord: Int = 0,

        @SerializedName("size")
        @Expose
        var size: Int = 0): Comparable<Chapter> {

    var id: Long = 0
    var bookId: Long = 0

    /**
     * Sorts by ord only; size, id and bookId don't affect order.
     */
    override fun compareTo(other: Chapter): Int = ord.compareTo(other.ord)
}
