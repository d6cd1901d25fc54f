/*
 * Collects one page's lines, with flags for which kinds of text the page contains.
 */
package org.tormetec.bibcs4.model

class ReaderPage {

    var lines: MutableList<Line> = ArrayList()
    var isCsTextPresent: Boolean = false
    var isRuTextPresent: Boolean = false
    var isParallelPresent: Boolean = false
}
