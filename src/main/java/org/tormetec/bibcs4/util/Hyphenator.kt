package org.tormetec.bibcs4.util

/**
 * Determines positions at which words can be hyphenated
 */
interface Hyphenator {

    /**
     * Hyphenates provided word
     *
     * @return positions at which the word can be hyphenated, or an empty array if it cannot be hyphenated
     */
    fun hyphenateWord(word: String): IntArray
}
