package org.tormetec.bibcs4.model.converter

import java.util.Date

/**
 * Converts timestamps to and from [Date]
 */
object TimestampConverter {

    /**
     * Timestamps are milliseconds since the epoch, as Date(long) and Date.time use.
     */
    @JvmStatic
    fun timestampToDate(timestamp: Long): Date {
        return Date(timestamp)
    }

    @JvmStatic
    fun dateToTimestamp(date: Date): Long {
        return date.time
    }
}
