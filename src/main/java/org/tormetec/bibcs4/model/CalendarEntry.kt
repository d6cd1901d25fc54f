package org.tormetec.bibcs4.model

class CalendarEntry {
    var title = ""
    var subtitle = ""

    var isHoliday = false

    var readingsOld: List<CalendarReading> = ArrayList()
    var readingsApostle: List<CalendarReading> = ArrayList()
    var readingsGospel: List<CalendarReading> = ArrayList()

    /**
     * Empty when all three reading lists are empty; title, subtitle and isHoliday are not checked.
     */
    val isEmpty
        get() = readingsOld.isEmpty() && readingsApostle.isEmpty() && readingsGospel.isEmpty()

    val isNotEmpty
        get() = !isEmpty
}
