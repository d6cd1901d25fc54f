/*
 * Value key for one line, made of book, chapter and line and ordered by them in that priority.
 */
package org.tormetec.bibcs4.model

data class LineCode(val book: Int, val chapter: Int, val line: Int): Comparable<LineCode> {

    /**
     * Packs the three numbers into one Long, so (2, 3, 4) gives 2003004; codes stay distinct only
     * while chapter and line are below 1000.
     */
    val fakeId: Long
        get() = this.book.toLong() * 1000000 + this.chapter.toLong() * 1000 + line.toLong()

    override fun compareTo(other: LineCode): Int =
            compareValuesBy(this, other, { it.book }, { it.chapter }, { it.line })

    override fun toString(): String = "$book,$chapter,$line"

    override fun equals(other: Any?): Boolean =
            if (other is LineCode) {
                this.book == other.book && this.chapter == other.chapter && this.line == other.line
            } else {
                super.equals(other)
            }

    override fun hashCode(): Int {
        return (this.book * 31 + this.chapter) * 31 + this.line
    }
}
