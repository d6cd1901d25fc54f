/*
 * Ordered list of book, chapter and index triples that round-trips through a text form such as
 * ([1,2,0];[1,3,1]). toString writes that form and the string constructor parses it. Several
 * entries may share an index, and both appending and removal renumber the indices.
 */
package org.tormetec.bibcs4.model

class ReadingsSequence : Iterable<ReadingsSequence.Entry> {

    val data: MutableList<Entry>

    constructor() {
        data = mutableListOf()
    }

    constructor(string: String) {
        val sequence = string.trim('(', ')')
        data = sequence.split(" *?; *?".toRegex())
                .filterNot { it.isBlank() }
                .map {
                    // Each entry needs at least three integers. Fewer throws on destructuring, and
                    // non-numeric parts throw NumberFormatException.
                    val (b, c, i) = it.trim('[', ']').split(" *?, *?".toRegex())
                            .filterNot { it.isBlank() }
                            .map { it.toInt() }
                    Entry(b, c, i)
                }
                .toMutableList()
    }

    val size: Int
        get() = data.size

    fun isEmpty(): Boolean = size == 0

    fun add(book: Int, chapter: Int, index: Int): Boolean {
        return add(Entry(book, chapter, index))
    }

    fun add(entry: Entry): Boolean {
        return data.add(entry)
    }

    fun add(sequence: ReadingsSequence) {
        // Offsets the appended entries in place: if the last index is 2, incoming indices 0 and 1
        // become 3 and 4.
        val index = data.lastOrNull()?.index ?: -1
        sequence.data.forEach {
            it.index += index + 1
        }
        data.addAll(sequence.data)
    }

    fun removeAt(index: Int) {
        if (index in 0..<size) {
            val idx = data[index].index
            data.removeAt(index)
            // Shift following indices only when no other entry shares the removed index
            if (!data.any { it.index == idx }) {
                // For indices 0,1,2, removing position 1 leaves 0,2, and this loop turns them into
                // 0,1.
                for (i in index ..< data.size) {
                    data[i].index--
                }
            }
        }
    }

    operator fun get(index: Int) = data[index]

    override fun iterator(): Iterator<Entry> = data.iterator()

    override fun toString(): String = data.joinToString(";", "(", ")") { it.toString() }

    data class Entry(val book: Int, val chapter: Int, var index: Int) {
        fun toIntArray(): IntArray {
            return intArrayOf(book, chapter, index)
        }

        override fun toString() = "[$book,$chapter,$index]"
    }

}
