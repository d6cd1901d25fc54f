/*
 * Lets Room store Date fields as Long columns holding milliseconds since the epoch, via Date(long)
 * and Date.time.
 */
package org.tormetec.bibcs4.model.converter

import androidx.room.TypeConverter
import java.util.Date

/**
 * Converts timestamps to and from [Date]
 */
object TimestampConverter {

    @TypeConverter
    @JvmStatic
    fun timestampToDate(timestamp: Long): Date {
        return Date(timestamp)
    }

    @TypeConverter
    @JvmStatic
    fun dateToTimestamp(date: Date): Long {
        return date.time
    }
}
