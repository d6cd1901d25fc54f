package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Paint
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import kotlin.math.roundToInt
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection

/** Custom view to present a page of chapter (2 columns)
 * @constructor Creates [ReaderPageView] working as a container for multiline text handled by a column
 * @param context context where this view is used */
class ReaderPageView(context: Context) : View(context) {

    /** Settings for text measurement and rendering on canvas */
    private lateinit var options: ReaderSettings

    /** Offsets of the text columns */
    private var ruTextOffsetX = 0f
    private var ruTextOffsetY = 0f
    private var csTextOffsetX = 0f

    private var textSelectionCs: TextSelection? = null
    private var textSelectionRu: TextSelection? = null

    private val paintCs = Paint()
    private val paintRu = Paint()

    private var chapterText: List<Line> = emptyList()
    private var lineOrdinates: SparseArray<Float> = SparseArray()
    private var wrapCoordsCs: SparseArray<SparseBooleanArray> = SparseArray()
    private var wrapCoordsRu: SparseArray<SparseBooleanArray> = SparseArray()
    private var spaceWidthsCs: SparseArray<SparseArray<Float>> = SparseArray()
    private var spaceWidthsRu: SparseArray<SparseArray<Float>> = SparseArray()

    private val selectionHandleStart = SelectionHandle()
    private val selectionHandleEnd = SelectionHandle()

    /**
     * Update coordinates, centers and drag thresholds of both selection handles for the Cs text column
     */
    private fun updateHandleCoordsCs() {
        // Settings are lateinit; until they are assigned, neither handle is moved.
        if (!this::options.isInitialized) {
            return
        }
        // Text size is applied to the paint before any measuring, so the widths below match the
        // current Cs font size.
        this.paintCs.textSize = this.options.fontSizeCs
        val textSize = this.paintCs.textSize
        // Example: textSize 40 and fontSpacingCs 1.5 give 60 px between visual rows.
        val lineHeight = textSize * this.options.fontSpacingCs
        // Vertical reach to a neighbouring chapter line. With textSize 40 this is 70, against 80
        // for the Ru column.
        val allowedGap = 1.75f * textSize
        val descent = getDescentCs()
        val dashWidth = this.paintCs.measureText("-")
        val spaceWidth = this.paintCs.measureText(" ")
        val textSelectionStartLine = this.textSelectionCs?.startLine ?: 0
        val textSelectionStartIndex = this.textSelectionCs?.startIndex ?: 0

        // A missing ordinate yields -1, which the check below treats as a line not laid out,
        // leaving the handles unchanged.
        var y = this.lineOrdinates[textSelectionStartLine, -1f]
        val chars = this.chapterText[textSelectionStartLine].csText
        val widths = FloatArray(chars.length)
        this.paintCs.getTextWidths(chars, widths)
        var wrapCoords = this.wrapCoordsCs[textSelectionStartLine]
        val spaceWidths = this.spaceWidthsCs[textSelectionStartLine]
        // The index must lie inside the text, because the width of the selected character itself
        // is read later.
        if (y >= 0 && textSelectionStartIndex <= chars.length - 1 && wrapCoords != null) {
            // Width of the character, using the aligned space width where one is stored
            val getWidth = { i: Int ->
                if (chars[i] != ' ') {
                    widths[i]
                } else {
                    // Spaces ignore the getTextWidths result. The plain space width is used unless
                    // width alignment is on and a stretched width is stored for that position.
                    if (!this.options.fontAlignWidthCs || spaceWidths.indexOfKey(i) < 0) {
                        spaceWidth
                    } else {
                        spaceWidths[i]
                    }
                }
            }
            var x = 0f
            var wrapped = 0
            // A wrap key k means character k opens a new visual row. Checking i + 1 after adding
            // width i places a start handle that sits on a wrap key at the left of the lower row.
            for (i in 0 until textSelectionStartIndex) {
                x += getWidth(i)
                if (i < chars.length && wrapCoords.indexOfKey(i + 1) >= 0) {
                    y += lineHeight
                    wrapped += 1
                    x = 0f
                }
            }
            x += csTextOffsetX
            // y + textSize + descent is the bottom of the row; the centre below uses half that
            // height.
            this.selectionHandleStart.setCoords(true, x.roundToInt(), (y + textSize + descent).roundToInt())
            // When a wrap follows the character, the hyphen drawn after it is included so the
            // centre covers both.
            this.selectionHandleStart.setCenter(
                x + (getWidth(textSelectionStartIndex) + if (wrapCoords[textSelectionStartIndex + 1, false]) dashWidth else 0f) / 2,
                y + (textSize + descent) / 2
            )
            // The four thresholds relate, in order, to a preceding character, a line above, a
            // following character and a line below. -1 is passed where no such neighbour is found.
            this.selectionHandleStart.setDragThreshold(
                when {
                    textSelectionStartIndex == 0 -> -1f
                    wrapCoords.indexOfKey(textSelectionStartIndex) >= 0 -> -1f
                    else -> getWidth(textSelectionStartIndex)
                },
                when {
                    // Any wrap before the index means the row above belongs to the same chapter
                    // line, one lineHeight up.
                    wrapped != 0 -> lineHeight
                    textSelectionStartLine == 0 -> -1f
                    else -> allowedGap
                },
                when {
                    // The default-true lookup counts a missing key at index + 2 as true. So -1
                    // comes only from a stored false there together with a space as the next
                    // character.
                    textSelectionStartIndex == chars.length - 1 -> -1f
                    wrapCoords[textSelectionStartIndex + 1, false] -> -1f
                    (wrapCoords[textSelectionStartIndex + 2, true]) || chars[textSelectionStartIndex + 1] != ' ' ->
                        getWidth(textSelectionStartIndex)
                    else -> -1f
                },
                when {
                    // No wrap keys means the chapter line occupies a single row, so a move down
                    // always reaches the next chapter line.
                    wrapCoords.size() == 0 -> when {
                        // The line at size - 2 is treated as the last one with nothing below it.
                        textSelectionStartLine == this.chapterText.size - 2 -> -1f
                        else -> allowedGap
                    }
                    // A wrap key after the index means another row of the same chapter line lies
                    // below.
                    wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionStartIndex -> lineHeight
                    textSelectionStartLine == this.chapterText.size - 2 -> -1f
                    else -> allowedGap
                }
            )

            val textSelectionEndLine = this.textSelectionCs?.endLine ?: 0
            val textSelectionEndIndex = this.textSelectionCs?.endIndex ?: 0
            y = this.lineOrdinates[textSelectionEndLine, -1f]
            val chars1 = this.chapterText[textSelectionEndLine].csText
            val widths1 = FloatArray(chars1.length)
            this.paintCs.getTextWidths(chars1, widths1)
            wrapCoords = this.wrapCoordsCs[textSelectionEndLine]
            val spaceWidths1 = this.spaceWidthsCs[textSelectionEndLine]
            if (y >= 0 && textSelectionEndIndex <= chars1.length - 1 && wrapCoords != null) {
                val getWidth1 = { i: Int ->
                    if (chars1[i] != ' ') {
                        widths1[i]
                    } else {
                        if (!this.options.fontAlignWidthCs || spaceWidths1.indexOfKey(i) < 0) {
                            spaceWidth
                        } else {
                            spaceWidths1[i]
                        }
                    }
                }
                x = 0f
                wrapped = 0
                // Here the wrap is checked before adding the width, so x ends at the left edge of
                // the end character. A wrap key equal to the end index itself is not reached.
                for (i in 0 until textSelectionEndIndex) {
                    if (wrapCoords.indexOfKey(i) >= 0) {
                        y += lineHeight
                        wrapped += 1
                        x = 0f
                    }
                    x += getWidth1(i)
                }
                x += csTextOffsetX
                // The end handle sits at the right edge of its character, plus the hyphen width
                // when a wrap follows it.
                this.selectionHandleEnd.setCoords(
                    false,
                    (x + getWidth1(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f).roundToInt(),
                    (y + textSize + descent).roundToInt()
                )
                this.selectionHandleEnd.setCenter(
                    x + (getWidth1(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f) / 2,
                    y + (textSize + descent) / 2
                )
                this.selectionHandleEnd.setDragThreshold(
                    when {
                        textSelectionEndIndex == 0 -> -1f
                        wrapCoords.indexOfKey(textSelectionEndIndex) >= 0 -> -1f
                        else -> getWidth1(textSelectionEndIndex)
                    },
                    when {
                        wrapped != 0 -> lineHeight
                        textSelectionEndLine == 0 -> -1f
                        else -> allowedGap
                    },
                    when {
                        textSelectionEndIndex == chars1.length - 1 -> -1f
                        // As above, a missing key at index + 2 reads as true, so -1 comes only
                        // from a stored false there.
                        textSelectionEndIndex < chars1.length - 1 && !wrapCoords[textSelectionEndIndex + 2, true] -> -1f
                        else -> getWidth1(textSelectionEndIndex + 1)
                    },
                    when {
                        wrapCoords.size() == 0 -> when {
                            textSelectionEndLine == this.chapterText.size - 2 -> -1f
                            else -> allowedGap
                        }
                        wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionEndIndex -> lineHeight
                        textSelectionEndLine == this.chapterText.size - 2 -> -1f
                        else -> allowedGap
                    }
                )
            }
        }
    }

    /**
     * Update coordinates, centers and drag thresholds of both selection handles for the Ru text column
     */
    private fun updateHandleCoordsRu() {
        if (!this::options.isInitialized) {
            return
        }
        this.paintRu.textSize = this.options.fontSizeRu
        val textSize = this.paintRu.textSize
        val lineHeight = textSize * this.options.fontSpacingRu
        // The Ru column allows a wider gap than Cs: twice the text size.
        val allowedGap = 2 * textSize
        val descent = getDescentRu()
        val dashWidth = this.paintRu.measureText("-")
        val spaceWidth = this.paintRu.measureText(" ")
        val textSelectionStartLine = this.textSelectionRu?.startLine ?: 0
        val textSelectionStartIndex = this.textSelectionRu?.startIndex ?: 0

        var y = this.lineOrdinates[textSelectionStartLine, -1f]
        val chars = this.chapterText[textSelectionStartLine].ruText
        val widths = FloatArray(chars.length)
        this.paintRu.getTextWidths(chars, widths)
        var wrapCoords = this.wrapCoordsRu[textSelectionStartLine]
        val spaceWidths = this.spaceWidthsRu[textSelectionStartLine]
        if (y >= 0 && textSelectionStartIndex <= chars.length - 1 && wrapCoords != null) {
            // Width of the character, using the aligned space width where one is stored
            val getWidth = { i: Int ->
                if (chars[i] != ' ') {
                    widths[i]
                } else {
                    if (!this.options.fontAlignWidthRu || spaceWidths.indexOfKey(i) < 0) {
                        spaceWidth
                    } else {
                        spaceWidths[i]
                    }
                }
            }
            var x = 0f
            var wrapped = 0
            for (i in 0 until textSelectionStartIndex) {
                x += getWidth(i)
                if (i < chars.length && wrapCoords.indexOfKey(i + 1) >= 0) {
                    y += lineHeight
                    wrapped += 1
                    x = 0f
                }
            }
            x += ruTextOffsetX
            // Only the Ru column is shifted vertically. lineOrdinates are shared, so ruTextOffsetY
            // is added to every Ru y value.
            this.selectionHandleStart.setCoords(true, x.roundToInt(), (y + ruTextOffsetY + textSize + descent).roundToInt())
            this.selectionHandleStart.setCenter(
                x + (getWidth(textSelectionStartIndex) + if (wrapCoords[textSelectionStartIndex + 1, false]) dashWidth else 0f) / 2,
                y + ruTextOffsetY + (textSize + descent) / 2
            )
            this.selectionHandleStart.setDragThreshold(
                when {
                    textSelectionStartIndex == 0 -> -1f
                    wrapCoords.indexOfKey(textSelectionStartIndex) >= 0 -> -1f
                    else -> getWidth(textSelectionStartIndex)
                },
                when {
                    wrapped != 0 -> lineHeight
                    textSelectionStartLine == 0 -> -1f
                    else -> allowedGap
                },
                when {
                    textSelectionStartIndex == chars.length - 1 -> -1f
                    wrapCoords[textSelectionStartIndex + 1, false] -> -1f
                    (wrapCoords[textSelectionStartIndex + 2, true]) || chars[textSelectionStartIndex + 1] != ' ' ->
                        getWidth(textSelectionStartIndex)
                    else -> -1f
                },
                when {
                    wrapCoords.size() == 0 -> when {
                        textSelectionStartLine == this.chapterText.size - 2 -> -1f
                        else -> allowedGap
                    }
                    wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionStartIndex -> lineHeight
                    textSelectionStartLine == this.chapterText.size - 2 -> -1f
                    else -> allowedGap
                }
            )

            val textSelectionEndLine = this.textSelectionRu?.endLine ?: 0
            val textSelectionEndIndex = this.textSelectionRu?.endIndex ?: 0
            y = this.lineOrdinates[textSelectionEndLine, -1f]
            val chars1 = this.chapterText[textSelectionEndLine].ruText
            val widths1 = FloatArray(chars1.length)
            this.paintRu.getTextWidths(chars1, widths1)
            wrapCoords = this.wrapCoordsRu[textSelectionEndLine]
            val spaceWidths1 = this.spaceWidthsRu[textSelectionEndLine]
            if (y >= 0 && textSelectionEndIndex <= chars1.length - 1 && wrapCoords != null) {
                val getWidth1 = { i: Int ->
                    if (chars1[i] != ' ') {
                        widths1[i]
                    } else {
                        if (!this.options.fontAlignWidthRu || spaceWidths1.indexOfKey(i) < 0) {
                            spaceWidth
                        } else {
                            spaceWidths1[i]
                        }
                    }
                }
                x = 0f
                wrapped = 0
                for (i in 0 until textSelectionEndIndex) {
                    if (wrapCoords.indexOfKey(i) >= 0) {
                        y += lineHeight
                        wrapped += 1
                        x = 0f
                    }
                    x += getWidth1(i)
                }
                x += ruTextOffsetX
                this.selectionHandleEnd.setCoords(
                    false,
                    (x + getWidth1(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f).roundToInt(),
                    (y + ruTextOffsetY + textSize + descent).roundToInt()
                )
                this.selectionHandleEnd.setCenter(
                    x + (getWidth1(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f) / 2,
                    y + ruTextOffsetY + (textSize + descent) / 2
                )
                this.selectionHandleEnd.setDragThreshold(
                    when {
                        textSelectionEndIndex == 0 -> -1f
                        wrapCoords.indexOfKey(textSelectionEndIndex) >= 0 -> -1f
                        else -> getWidth1(textSelectionEndIndex)
                    },
                    when {
                        wrapped != 0 -> lineHeight
                        textSelectionEndLine == 0 -> -1f
                        else -> allowedGap
                    },
                    when {
                        textSelectionEndIndex == chars1.length - 1 -> -1f
                        textSelectionEndIndex < chars1.length - 1 && !wrapCoords[textSelectionEndIndex + 2, true] -> -1f
                        else -> getWidth1(textSelectionEndIndex + 1)
                    },
                    when {
                        wrapCoords.size() == 0 -> when {
                            textSelectionEndLine == this.chapterText.size - 2 -> -1f
                            else -> allowedGap
                        }
                        wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionEndIndex -> lineHeight
                        textSelectionEndLine == this.chapterText.size - 2 -> -1f
                        else -> allowedGap
                    }
                )
            }
        }
    }

}
