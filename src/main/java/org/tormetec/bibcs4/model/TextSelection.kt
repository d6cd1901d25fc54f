/*
 * Marks a range of text from a start line and index to an end line and index, both ends inclusive,
 * comparing positions by line first and then by index. It can be copied, rebuilt from the four-int
 * array that toIntArray makes, and tested against a position.
 */
package org.tormetec.bibcs4.model

class TextSelection(
    var startLine: Int = 0,
    var startIndex: Int = 0,
    var endLine: Int = 0,
    var endIndex: Int = 0
) {

    constructor(another: TextSelection) : this(
        another.startLine, another.startIndex,
        another.endLine, another.endIndex
    )

    constructor(data: IntArray) : this(
        data[0], data[1],
        data[2], data[3]
    )

    fun setStart(line: Int, index: Int) {
        startLine = line
        startIndex = index
    }

    fun setEnd(line: Int, index: Int) {
        endLine = line
        endIndex = index
    }

    fun contains(line: Int, index: Int): Boolean {
        // Example: with start (2,5) and end (4,0), position (3,99) is inside and (4,1) is not.
        val later = line > startLine || line == startLine && index >= startIndex
        val before = line < endLine || line == endLine && index <= endIndex
        return later && before
    }

    fun isStart(line: Int, index: Int): Boolean = startLine == line && startIndex == index

    fun isEnd(line: Int, index: Int): Boolean = endLine == line && endIndex == index

    fun isBeforeStart(line: Int, index: Int): Boolean =
        line < startLine || line == startLine && index < startIndex

    fun isAfterEnd(line: Int, index: Int): Boolean = line > endLine || line == endLine && index > endIndex

    fun toIntArray() = intArrayOf(startLine, startIndex, endLine, endIndex)

    companion object {
        // Each read builds a new selection with all fields set to -1, so callers may change it
        // freely.
        val EMPTY: TextSelection get() = TextSelection(-1, -1, -1, -1)
    }
}
