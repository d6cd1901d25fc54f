/*
 * Plain holder that pairs a reading's link with its comment text.
 */
package org.tormetec.bibcs4.model

class CalendarReading {
    var link = ""
    var comment = ""
}
