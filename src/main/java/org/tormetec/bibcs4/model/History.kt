package org.tormetec.bibcs4.model

import java.util.Date

class History(var record: String = ""): Comparable<History> {
    var id: Long = 0
    var timestamp = Date(System.currentTimeMillis())

    /**
     * Ordered by timestamp only, which defaults to the creation time.
     */
    override fun compareTo(other: History): Int = this.timestamp.compareTo(other.timestamp)
}
