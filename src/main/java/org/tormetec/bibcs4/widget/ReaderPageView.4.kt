package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import kotlin.math.roundToInt
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection

class ReaderPageView(context: Context) : View(context) {

    private val paintRu = Paint()
    lateinit var options: ReaderSettings

    private var ruTextOffsetX: Float = 0f
    private var ruTextOffsetY: Float = 0f
    private var textSelectionRu: TextSelection? = null
    private var chapterText: List<Line> = emptyList()
    private var lineOrdinates = SparseArray<Float>()
    private var wrapCoordsRu = SparseArray<SparseBooleanArray>()
    private var spaceWidthsRu = SparseArray<SparseArray<Float>>()
    private val selectionHandleStart = SelectionHandle()
    private val selectionHandleEnd = SelectionHandle()

    enum class IFMode { PLAIN, SET_WORD, MOVE_START, MOVE_END }

    fun getRuItemAt(x: Float, y: Float, mode: IFMode): Point? {
        if (!this::options.isInitialized) return null
        val options = this.options
        if (options.fontAlignWidthRu && spaceWidthsRu.size() == 0) return null
        // Characters that delimit words
        val ruSeparators = "!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t "
        val relativeY = y - ruTextOffsetY
        // Set before any measuring, since every width below depends on the current font size.
        paintRu.textSize = options.fontSizeRu
        val ruSize = paintRu.textSize
        val ruStep = options.fontSpacingRu * ruSize
        val ruStep2 = 2f * ruSize
        val descent = descentRu
        val ruHyphenWidth = paintRu.measureText("-")

        // Locate a real line
        var lineIndex: Int? = null
        // Rows are checked as pairs of neighbouring ordinates, so the last entry only closes the
        // row before it. A y at or below it matches nothing.
        for (i in 0 until maxOf(0, lineOrdinates.size() - 1)) {
            val ordinateY = lineOrdinates.valueAt(i)
            if (y >= ordinateY && y < lineOrdinates.valueAt(i + 1)) {
                lineIndex = i
                break
            }
        }
        // Map the row index to its chapter line, -1 if none
        val lineNumber = lineIndex?.let { lineOrdinates.keyAt(it) } ?: -1
        // -1 and indexes outside the chapter text both end the lookup.
        if (lineNumber !in 0..chapterText.lastIndex) return null
        val currentLine = chapterText[lineNumber]

        // Determine the nearest character
        val charIndex: Int
        val ruText = currentLine.ruText
        val ruLength = ruText.length
        val ruWraps = wrapCoordsRu.get(lineNumber)
        if (options.fontAlignWidthRu && spaceWidthsRu.size() == 0) return null
        val ruCharWidths = FloatArray(ruLength)
        paintRu.getTextWidths(ruText, ruCharWidths)
        if (options.fontAlignWidthRu) {
            val lineSpaceWidths = spaceWidthsRu.get(lineNumber) ?: return null
            var spaceWidth = paintRu.measureText(" ")
            for (ruCharIndex in 0..<ruLength) {
                if (lineSpaceWidths.indexOfKey(ruCharIndex) >= 0) {
                    spaceWidth = lineSpaceWidths.get(ruCharIndex)
                }
                if (ruText[ruCharIndex] == ' ') {
                    ruCharWidths[ruCharIndex] = spaceWidth
                }
            }
        }
        // Row within the chapter line, found by dividing the distance from the line's top by the
        // row height. For example, with a font size of 20 and spacing 1.5 the step is 30, so a
        // distance of 95 falls in row 3.
        val wrapLine = ((relativeY - lineOrdinates.get(lineNumber)) / ruStep).toInt()
        // A row index equal to the wrap count is the last row, so only larger values are outside
        // the line.
        if (wrapLine > ruWraps.size()) return null
        val wrapLineY = lineOrdinates.get(lineNumber) + wrapLine * ruStep
        // Wrap keys are the character indexes that begin a new row. With keys {10, 25}, row 1
        // covers characters 10 to 24.
        val startCharIndex = if (wrapLine == 0) 0 else ruWraps.keyAt(wrapLine - 1)
        val endCharIndex = if (wrapLine == ruWraps.size()) ruLength - 1 else ruWraps.keyAt(wrapLine) - 1

        charIndex = run {
            var startCharX = 0f
            var endCharX: Float
            for (i in startCharIndex..endCharIndex) {
                // A wrap whose value is true draws a hyphen after this character, so the hyphen
                // width is added to the character's hit area.
                val ruIsWrappedAfter = ruWraps.indexOfKey(i + 1) >= 0
                val ruWidthAfterHyphen = if (ruIsWrappedAfter) {
                    if (ruWraps.get(i + 1)) ruHyphenWidth else 0f
                } else 0f
                endCharX = startCharX + ruCharWidths[i] + ruWidthAfterHyphen
                val insertBeforeRu = x >= startCharX + ruTextOffsetX && x < endCharX + ruTextOffsetX

                if (insertBeforeRu) {
                    // Hitting the character just before a break drawn without a hyphen gives no
                    // result.
                    if (!ruWraps.get(i + 1, true)) return null
                    var hitCharIndex = i
                    // SET_WORD runs both the start and end blocks, so the returned index is the
                    // end of the word.
                    if (mode != IFMode.PLAIN && mode != IFMode.MOVE_END) { // INITIALIZE START HANDLE
                        // If start needs to start a new word, look for the first letter of the word
                        var adjustSelection = i
                        var adjustSelectionX = startCharX
                        var adjustSelectionLine = wrapLine
                        var adjustSelectionLineY = wrapLineY
                        if (mode == IFMode.SET_WORD && !ruSeparators.contains(ruText[i])) {
                            // Walk left to the first letter of the word, moving up one row each
                            // time a wrap key is crossed.
                            while (adjustSelection > 0 && !ruSeparators.contains(ruText[adjustSelection - 1])) {
                                if (ruWraps.indexOfKey(adjustSelection) >= 0) {
                                    adjustSelectionLine--
                                    adjustSelectionLineY -= ruStep
                                }
                                adjustSelection--
                            }
                            adjustSelectionX = 0f
                            // Rebuild x from the first character of the row the word starts on.
                            for (j in (if (adjustSelectionLine == 0) 0 else ruWraps.keyAt(adjustSelectionLine - 1))..<adjustSelection) {
                                adjustSelectionX += ruCharWidths[j]
                            }
                        }
                        // Check with the opposite handle
                        if (mode == IFMode.MOVE_START &&
                            textSelectionRu?.isAfterEnd(lineNumber, adjustSelection) == true
                        ) return null
                        // Init new start handle position
                        selectionHandleStart.setCoords(
                            true,
                            (ruTextOffsetX + adjustSelectionX).roundToInt(),
                            (adjustSelectionLineY + ruTextOffsetY + ruSize + descent).roundToInt()
                        )
                        selectionHandleStart.setCenter(
                            adjustSelectionX + ruTextOffsetX + (ruCharWidths[adjustSelection] + if (ruWraps.get(adjustSelection + 1, false)) ruHyphenWidth else 0f) / 2,
                            adjustSelectionLineY + ruTextOffsetY + (ruSize + descent) / 2
                        )
                        selectionHandleStart.setDragThreshold(
                            if (adjustSelection != 0 && ruWraps.indexOfKey(adjustSelection) < 0) ruCharWidths[adjustSelection - 1] else -1f,
                            when {
                                // Moving up from a line's first row crosses into the previous
                                // chapter line and uses twice the font size, not the line step.
                                adjustSelectionLine == 0 -> if (lineNumber == 0) -1f else ruStep2
                                else -> ruStep
                            },
                            when {
                                adjustSelection == ruLength - 1 -> -1f
                                // A hyphenated break follows, so the handle has no room to the
                                // right on this row.
                                ruWraps.get(adjustSelection + 1, false) -> -1f
                                // Gives -1 when the next character is a space followed directly by
                                // a break without a hyphen. That space cannot be hit.
                                ruWraps.get(adjustSelection + 2, true) ||
                                        ruText[adjustSelection + 1] != ' ' -> ruCharWidths[adjustSelection]

                                else -> -1f
                            },
                            when {
                                // No wrap key lies after this index, so the handle is on the
                                // line's last row and moving down reaches the next chapter line.
                                ruWraps.size() == 0 || ruWraps.keyAt(ruWraps.size() - 1) <= adjustSelection -> {
                                    if (lineNumber == chapterText.size - 2) -1f else ruStep2
                                }

                                else -> ruStep
                            }
                        )
                        // Nothing to do if the start has not moved
                        if (mode == IFMode.MOVE_START &&
                            textSelectionRu?.isStart(lineNumber, adjustSelection) == true
                        ) return null
                        // Update the selection
                        textSelectionRu?.setStart(lineNumber, adjustSelection)
                    }
                    if (mode != IFMode.PLAIN && mode != IFMode.MOVE_START) { // INITIALIZE END HANDLE
                        // If end needs to stop word, look for the last letter of the word
                        var adjustSelection = i
                        var adjustSelectionX = startCharX
                        var adjustSelectionLine = wrapLine
                        var adjustSelectionLineY = wrapLineY
                        if (mode == IFMode.SET_WORD && !ruSeparators.contains(ruText[i])) {
                            // Walk right to the last letter of the word. Crossing a wrap moves
                            // down a row and restarts x at 0.
                            while (adjustSelection < ruLength - 1) {
                                if (ruSeparators.contains(ruText[adjustSelection + 1])) break
                                adjustSelectionX += ruCharWidths[adjustSelection]
                                if (ruWraps.indexOfKey(adjustSelection + 1) >= 0) {
                                    adjustSelectionLine++
                                    adjustSelectionLineY += ruStep
                                    adjustSelectionX = 0f
                                }
                                adjustSelection++
                            }
                        }
                        // Check with the opposite handle
                        if (mode == IFMode.MOVE_END &&
                            textSelectionRu?.isBeforeStart(lineNumber, adjustSelection) == true
                        ) return null
                        // Init new end handle position
                        selectionHandleEnd.setCoords(
                            false,
                            (adjustSelectionX + ruTextOffsetX + ruCharWidths[adjustSelection] + if (ruWraps.get(adjustSelection + 1, false)) ruHyphenWidth else 0f).roundToInt(),
                            (ruTextOffsetY + adjustSelectionLineY + ruSize + descent).roundToInt()
                        )
                        selectionHandleEnd.setCenter(
                            adjustSelectionX + ruTextOffsetX + (ruCharWidths[adjustSelection] + if (ruWraps.get(adjustSelection + 1, false)) ruHyphenWidth else 0f) / 2,
                            adjustSelectionLineY + ruTextOffsetY + (ruSize + descent) / 2
                        )
                        selectionHandleEnd.setDragThreshold(
                            if (adjustSelection != 0 && ruWraps.indexOfKey(adjustSelection) < 0) ruCharWidths[adjustSelection] else -1f,
                            when {
                                adjustSelectionLine == 0 -> {
                                    if (lineNumber == 0) -1f else ruStep2
                                }

                                else -> ruStep
                            },
                            when {
                                adjustSelection == ruLength - 1 -> -1f
                                adjustSelection < ruLength - 1 && !ruWraps.get(adjustSelection + 2, true) -> -1f
                                else -> ruCharWidths[adjustSelection + 1]
                            },
                            when {
                                ruWraps.size() == 0 || ruWraps.keyAt(ruWraps.size() - 1) <= adjustSelection -> {
                                    if (lineNumber == chapterText.size - 2) -1f else ruStep2
                                }

                                else -> ruStep
                            }
                        )
                        // Nothing to do if the end has not moved
                        if (mode == IFMode.MOVE_END &&
                            textSelectionRu?.isEnd(lineNumber, adjustSelection) == true
                        ) return null
                        // Update the selection
                        textSelectionRu?.setEnd(lineNumber, adjustSelection)
                        hitCharIndex = adjustSelection
                    }
                    return@run hitCharIndex // Finish detection
                }
                // Only glyph widths accumulate here, because a hyphen is drawn only before a wrap,
                // and the next character begins a new row.
                startCharX += ruCharWidths[i]
            }
            -1
        }
        return if (charIndex < 0) null else Point(lineNumber, charIndex)
    }

    /**
     * Returns the key of the last row whose ordinate is at or above y. With ordinates 0, 40, 80
     * and y = 50, this is the row at 40.
     */
    private fun getLineByY(y: Float): Int {
        var belowGap = false
        val lines = IntRange(0, lineOrdinates.size() - 1).mapNotNull { i ->
            if (belowGap) return@mapNotNull i
            val lineCoord = lineOrdinates.valueAt(i)
            if (y >= lineCoord) return@mapNotNull null
            belowGap = true
            return@mapNotNull i
        }.firstOrNull { it > 0 }
        return lines?.minus(1)?.let { idx -> lineOrdinates.keyAt(idx) } ?: -1
    }

}
