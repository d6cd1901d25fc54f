/*
 * A search hit whose equality and hash depend only on its line code, not on its spans or text.
 */
package org.tormetec.bibcs4.model

class SearchResult(val code: LineCode, val spans: MutableList<IntRange>) {
    var text = ""
    var coords = ""
    override fun equals(other: Any?): Boolean {
        return if (other is SearchResult) code == other.code else super.equals(other)
    }

    override fun hashCode(): Int = code.hashCode()
}
