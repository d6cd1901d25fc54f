package org.tormetec.bibcs4.model

class ReaderTabLocation : Location(), Comparable<ReaderTabLocation> {
    var id: Long = 0L
    var ord: Int = 0
    var tabId: Long = 0L

    override fun compareTo(other: ReaderTabLocation) = ord.compareTo(other.ord)
}
