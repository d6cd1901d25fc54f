package org.tormetec.bibcs4.model

class ReadingsPlan {

    var id: Long = 0

    var ord: Int = 0

    var name: String = ""

    var sequence: ReadingsSequence = ReadingsSequence()

    var bookNames: Map<Int, String> = emptyMap()

    var currentDay = 0

    override fun toString(): String {
        return name
    }

}
