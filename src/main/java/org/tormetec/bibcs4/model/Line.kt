package org.tormetec.bibcs4.model

/**
 * One verse of a chapter: its number as shown, the CS and RU texts and the parallel references
 */
class Line(val number: String) {
    var csText = ""
    var ruText = ""
    var parallel: Array<String> = emptyArray()
    var isGhost = false

    /**
     * Takes the references of one parNNN.txt line, separated by ";" (e.g. "Мф.5:3;Лк.6:20"). An
     * empty line gives one empty reference.
     */
    fun parseParallel(line: String) {
        parallel = line.split(";").toTypedArray()
    }
}
