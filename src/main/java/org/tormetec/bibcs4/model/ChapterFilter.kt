/*
 * Set of line numbers that selects lines, where a null set lets every line pass. It converts to
 * and from a comma-separated string, with "NULL" standing for the null set.
 */
package org.tormetec.bibcs4.model

class ChapterFilter private constructor() {

    private var filter: Set<Int>? = null

    constructor(data: String): this() {
        if (data == "NULL") {
            this.filter = null
        } else {
            // Comma-separated line numbers, empty entries skipped
            this.filter = data.split(",").filter { it.isNotEmpty() }.map(Integer::parseInt).toSet()
        }
    }

    constructor(data: Iterable<Int>): this() {
        this.filter = data.toSet()
    }

    constructor(vararg data: Int): this() {
        this.filter = data.toSet()
    }

    /**
     * EVERYTHING passes every line, while NOTHING, whose set is empty, passes none; both report
     * size 0.
     */
    fun check(line: Int): Boolean = this.filter == null || this.filter!!.contains(line)

    val size
        get() = this.filter?.size ?: 0

    /**
     * Output is sorted and deduplicated, so "3,1,3" comes back as "1,3"; an empty set gives "",
     * which parses back to an empty set.
     */
    override fun toString(): String =
        if (this.filter != null) {
            val list = this.filter!!.sorted()
            list.joinToString(",")
        } else {
            "NULL"
        }

    companion object {

        val NOTHING = ChapterFilter(emptySet<Int>())
        val EVERYTHING = ChapterFilter()
    }
}
