package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Custom View holding one chapter of lines; maps touch coordinates to characters and positions the
 * two selection handles from the same layout data.
 */
class ReaderPageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {
    private val paintCs: Paint
    private val selectionHandleStart: SelectionHandle
    private val selectionHandleEnd: SelectionHandle
    private var chapterText: List<Line> = emptyList()
    private var lineOrdinates: SparseArray<Float> = SparseArray()
    private var wrapCoordsCs: SparseArray<SparseBooleanArray> = SparseArray()
    private var spaceWidthsCs: SparseArray<SparseArray<Float>> = SparseArray()
    lateinit var options: ReaderSettings
    private var textSelectionCs: TextSelection? = null
    private var csTextOffsetX: Float = 0.toFloat()

    init {
        paintCs = Paint()
        paintCs.isAntiAlias = true

        selectionHandleStart = SelectionHandle(context)
        selectionHandleEnd = SelectionHandle(context)
        invalidate()
    }

    /**
     * Get Char position on particular (x,y) coords in the View
     *
     * @param x    x-coordinate in the View
     * @param y    y-coordinate in the View
     * @param mode defines which selection handles are updated for the found position
     * @return instance of Point class point.x = Line number, point.y = Position number in the line or null if no coords matched
     */
    @Suppress("ConvertTwoComparisonsToRangeCheck")
    fun getCsItemAt(x: Float, y: Float, mode: IFMode): Point? {
        // With width alignment on, hit testing needs the per-row space widths, so it yields null
        // until they exist.
        if (this::options.isInitialized && (!options.fontAlignWidthCs || spaceWidthsCs.size() != 0)) {
            paintCs.textSize = options.fontSizeCs
            val textHeight = paintCs.textSize
            val lineWidth = options.fontSpacingCs * textHeight
            val selectionRadius = paintCs.textSize * 1.75f
            val selectionTextOffset = descentCs
            val hyphenWidth = paintCs.measureText("-")
            // Ordinates are stored by line number; each line spans from its own ordinate to the
            // next one, so the last entry only closes the previous line, and a y below it finds
            // nothing.
            val lineIndex = (0 until max(0, lineOrdinates.size() - 1)).firstOrNull {
                y >= lineOrdinates.valueAt(it) && y < lineOrdinates.valueAt(it + 1)
            }
            val lineNumber = if (lineIndex != null) lineOrdinates.keyAt(lineIndex) else -1
            if (lineNumber in 0 until chapterText.size) {
                var char = 0.0f
                val text = StringBuilder(chapterText[lineNumber].csText)
                // Only the first such parenthesised span is rewritten. The rewrite drops "(" and
                // ")" and turns underscores into spaces, so text after it shifts left by two, and
                // all indices below refer to the rewritten text.
                val matcher = Pattern.compile("\\(За\\?.*?\\.\\) ").matcher(text)
                if (matcher.find()) {
                    val replacement = "${text.substring(matcher.start() + 1, matcher.end() - 2).replace('_', ' ')} "
                    text.replace(matcher.start(), matcher.end(), replacement)
                }
                val textArray = text.toString()
                val size = textArray.length
                val wrapArray = wrapCoordsCs.get(lineNumber)
                if (wrapArray != null && (!options.fontAlignWidthCs || spaceWidthsCs.size() != 0)) {
                    val charWidths = FloatArray(size, { _ -> 0.0f })
                    paintCs.getTextWidths(textArray, charWidths)
                    if (options.fontAlignWidthCs) {
                        val spaceWidthsArray = spaceWidthsCs.get(lineNumber)
                        if (spaceWidthsArray != null) {
                            // A stored width applies from its index until the next stored index,
                            // so each row's spaces share one justified width; before the first key
                            // the plain space width is used.
                            var spaceWidth = paintCs.measureText(" ")
                            (0 until size).forEach { i ->
                                if (spaceWidthsArray.indexOfKey(i) >= 0) {
                                    spaceWidth = spaceWidthsArray.get(i)
                                }
                                if (textArray[i] == ' ') {
                                    charWidths[i] = spaceWidth
                                }
                            }
                        } else {
                            return null
                        }
                    }
                    // Wrap keys are the indices where a new row begins. With keys {12, 25} and 30
                    // chars, row 0 is 0..11, row 1 is 12..24 and row 2 is 25..29; row equal to the
                    // key count is the last row.
                    val row = ((y - lineOrdinates.get(lineNumber)) / lineWidth).toInt()
                    if (row > wrapArray.size()) {
                        return null
                    }
                    val top = lineOrdinates.get(lineNumber) + row * lineWidth
                    val firstChar = if (row == 0) 0 else wrapArray.keyAt(row - 1)
                    val lastChar = if (row == wrapArray.size()) size - 1 else wrapArray.keyAt(row) - 1
                    // Characters which delimit words
                    val specialSymbols = "!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t "
                    // Characters which are skipped when computing the drag thresholds
                    val skippedSymbols = "#\$%&+12345678<=>?@C\\^_bcdg~\u20ac\u2022"
                    for (i in firstChar..lastChar) {
                        when {
                            // A break stored as true after a character means a hyphen follows it,
                            // so its hit area is widened by the hyphen.
                            x >= char + csTextOffsetX && x < char + charWidths[i] + (if (wrapArray[i + 1, false]) hyphenWidth else 0.0f) + csTextOffsetX -> {
                                // A break stored as false after the hit character makes it
                                // unselectable.
                                if (!wrapArray[i + 1, true]) {
                                    return null
                                }
                                // PLAIN moves no handle, and MOVE_END skips the start handle.
                                if (mode !== IFMode.PLAIN && mode !== IFMode.MOVE_END) {
                                    var currLine = row
                                    var currTop = top
                                    var startChar = i
                                    var startLeft = char
                                    if (mode === IFMode.SET_WORD && specialSymbols.indexOf(textArray[i]) < 0) {
                                        // Move back to the beginning of the word
                                        while (startChar > 0) {
                                            if (specialSymbols.indexOf(textArray[startChar - 1]) >= 0) {
                                                break
                                            }
                                            // Crossing a wrap key while walking back moves up one
                                            // row.
                                            if (wrapArray.indexOfKey(startChar) >= 0) {
                                                currLine--
                                                currTop -= lineWidth
                                            }
                                            startChar--
                                        }
                                        val startPos = if (currLine == 0) 0 else wrapArray.keyAt(currLine - 1)
                                        // The left edge is the sum of widths from the start of the
                                        // row where the word begins.
                                        startLeft = (startPos until startChar).fold(0.0f, { start, j -> start + charWidths[j] })
                                    }
                                    if (mode === IFMode.MOVE_START && textSelectionCs != null) {
                                        if (textSelectionCs!!.isAfterEnd(lineNumber, startChar)) {
                                            return null
                                        }
                                    }
                                    selectionHandleStart.setCoords(true, (startLeft + csTextOffsetX).roundToInt(), (currTop + textHeight + selectionTextOffset).roundToInt())
                                    selectionHandleStart.setCenter(startLeft + csTextOffsetX + (charWidths[startChar] + (if (wrapArray[startChar + 1, false]) hyphenWidth else 0.0f)) / 2, currTop + (textHeight + selectionTextOffset) / 2)
                                    var prevChar = startChar - 1
                                    // Stops at index 1, so index 0 is never skipped.
                                    while (prevChar > 0 && skippedSymbols.indexOf(textArray[prevChar]) >= 0) {
                                        prevChar--
                                    }
                                    // -1 means the row has no previous character to drag to.
                                    val prev = if (startChar != 0 && wrapArray.indexOfKey(startChar) < 0) {
                                        charWidths[prevChar]
                                    } else {
                                        -1.0f
                                    }
                                    val next = if (startChar != size - 1 && !wrapArray[startChar + 1, false] && (wrapArray[startChar + 2, true] || textArray[startChar + 1] != ' ')) {
                                        charWidths[startChar]
                                    } else {
                                        -1.0f
                                    }
                                    // The vertical drag limit is a full row within this line, the
                                    // handle radius into the previous line, and none on the very
                                    // first line.
                                    val prevMax = when {
                                        currLine != 0 -> lineWidth
                                        lineNumber != 0 -> selectionRadius
                                        else -> -1.0f
                                    }
                                    val nextMax = when {
                                        wrapArray.size() != 0 && wrapArray.keyAt(wrapArray.size() - 1) > startChar -> lineWidth
                                        lineNumber != chapterText.size - 2 -> selectionRadius
                                        else -> -1.0f
                                    }
                                    selectionHandleStart.setDragThreshold(prev, prevMax, next, nextMax)
                                    if (mode === IFMode.MOVE_START) {
                                        // The handle geometry has already been updated; null here
                                        // only means the selection start did not change.
                                        if (textSelectionCs != null && textSelectionCs!!.isStart(lineNumber, startChar)) {
                                            return null
                                        }
                                    }
                                    if (textSelectionCs != null) {
                                        textSelectionCs!!.setStart(lineNumber, startChar)
                                    }
                                }
                                // These modes return the hit character itself; the other modes
                                // return the end of the selection.
                                if (mode === IFMode.PLAIN || mode === IFMode.MOVE_START) {
                                    return Point(lineNumber, i)
                                }

                                var currLine = row
                                var currTop = top
                                var endChar = i
                                if (mode === IFMode.SET_WORD && specialSymbols.indexOf(textArray[i]) < 0) {
                                    // Move forward to the end of the word
                                    while (endChar < size - 1 && specialSymbols.indexOf(textArray[endChar + 1]) < 0) {
                                        // char keeps the left edge of endChar and restarts at zero
                                        // at each new row.
                                        char += charWidths[endChar]
                                        endChar++
                                        if (wrapArray.indexOfKey(endChar) >= 0) {
                                            currLine++
                                            currTop += lineWidth
                                            char = 0.0f
                                        }
                                    }
                                }
                                if (mode === IFMode.MOVE_END) {
                                    if (textSelectionCs != null && textSelectionCs!!.isBeforeStart(lineNumber, endChar)) {
                                        return null
                                    }
                                }
                                selectionHandleEnd.setCoords(false, (char + csTextOffsetX + charWidths[endChar] + if (wrapArray[endChar + 1, false]) hyphenWidth else 0.0f).roundToInt(), (currTop + textHeight + selectionTextOffset).roundToInt())
                                selectionHandleEnd.setCenter(char + csTextOffsetX + (charWidths[endChar] + if (wrapArray[endChar + 1, false]) hyphenWidth else 0.0f) / 2, currTop + (textHeight + selectionTextOffset) / 2)
                                val prevMax = when {
                                    currLine != 0 -> lineWidth
                                    lineNumber != 0 -> selectionRadius
                                    else -> -1.0f
                                }
                                val nextMax = when {
                                    wrapArray.size() != 0 && wrapArray.keyAt(wrapArray.size() - 1) > endChar -> lineWidth
                                    lineNumber != chapterText.size - 2 -> selectionRadius
                                    else -> -1.0f
                                }
                                val prev = if (endChar != 0 && wrapArray.indexOfKey(endChar) < 0) charWidths[endChar] else -1.0f
                                // Skipping stays below lastChar, so the next width is taken within
                                // the current row.
                                while (endChar + 1 < lastChar && skippedSymbols.indexOf(textArray[endChar + 1]) >= 0) {
                                    endChar++
                                }
                                val next = if (endChar != size - 1 && (endChar >= size - 1 || wrapArray[endChar + 2, true])) { charWidths[endChar + 1] } else -1.0f
                                selectionHandleEnd.setDragThreshold(prev, prevMax, next, nextMax)
                                if (mode === IFMode.MOVE_END && textSelectionCs != null) {
                                    if (textSelectionCs!!.isEnd(lineNumber, endChar)) {
                                        return null
                                    }
                                }
                                if (textSelectionCs != null) textSelectionCs!!.setEnd(lineNumber, endChar)

                                return Point(lineNumber, endChar)
                            }
                            else ->
                                char += charWidths[i]
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * PLAIN only locates a character; SET_WORD moves both handles to word bounds; MOVE_START and
     * MOVE_END move one handle each.
     */
    enum class IFMode {
        PLAIN, SET_WORD, MOVE_START, MOVE_END
    }
}
