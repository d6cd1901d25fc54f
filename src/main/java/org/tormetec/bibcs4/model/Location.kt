package org.tormetec.bibcs4.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Location in text */
open class Location(
        @SerializedName("book")
        @Expose
        var book: Int = 0,

        @SerializedName("chapter")
        @Expose
        var chapter: Int = 0,

        @SerializedName("filter")
        @Expose
        var filter: ChapterFilter = ChapterFilter.NOTHING)
