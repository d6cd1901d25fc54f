/*
 * Room converters that store a TextSelection as its int array joined by commas and read it back by
 * splitting on commas. A non-numeric part throws from toInt.
 */
package org.tormetec.bibcs4.model.converter

import androidx.room.TypeConverter
import org.tormetec.bibcs4.model.TextSelection

/**
 * Converts [TextSelection] to and from "startLine,startIndex,endLine,endIndex"
 */
object TextSelectionConverter {

    @TypeConverter
    @JvmStatic
    fun stringToSelection(string: String): TextSelection =
        TextSelection(string.split(",").map { it.toInt() }.toIntArray())

    @TypeConverter
    @JvmStatic
    fun selectionToString(selection: TextSelection): String = selection.toIntArray().joinToString(",")
}
