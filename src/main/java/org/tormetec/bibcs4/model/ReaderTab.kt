package org.tormetec.bibcs4.model

class ReaderTab : LocationSet(), Comparable<ReaderTab> {

    var id: Long = 0L
    var ord: Int = 0

    override fun compareTo(other: ReaderTab) = ord.compareTo(other.ord)
}
