/*
 * Lets Room store a ChapterFilter column as text, building the filter from its string and writing
 * it back with toString.
 */
package org.tormetec.bibcs4.model.converter

import androidx.room.TypeConverter
import org.tormetec.bibcs4.model.ChapterFilter

/**
 * Converts [ChapterFilter] to and from its string form
 */
object ChapterFilterConverter {

    @TypeConverter
    @JvmStatic
    fun stringToFilter(string: String): ChapterFilter = ChapterFilter(string)

    @TypeConverter
    @JvmStatic
    fun filterToString(filter: ChapterFilter): String = filter.toString()
}
