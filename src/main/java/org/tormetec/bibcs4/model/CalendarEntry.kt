/*
 * Plain holder for one calendar entry: titles, a holiday flag and three separate lists of
 * readings.
 */
package org.tormetec.bibcs4.model

class CalendarEntry {
    var title = ""
    var subtitle = ""

    var isHoliday = false

    var readingsOld: MutableList<CalendarReading> = ArrayList()
    var readingsApostle: MutableList<CalendarReading> = ArrayList()
    var readingsGospel: MutableList<CalendarReading> = ArrayList()

    /**
     * Titles and the holiday flag are ignored here; only the three reading lists count.
     */
    val isEmpty
        get() = readingsOld.isEmpty() && readingsApostle.isEmpty() && readingsGospel.isEmpty()

    val isNotEmpty
        get() = !isEmpty
}
