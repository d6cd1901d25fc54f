package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Region
import android.util.AttributeSet
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.roundToInt
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection

/**
 * Draws one chapter page: optional title, line numbers, Cs and Ru text with precomputed wraps and
 * space widths, a parallel text column, and selection, dictionary and favorite highlights.
 */
class ReaderPageView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    /**a value determining if the Cs text is present*/
    private var csPresent = false
    private var ruPresent = false
    /**a value determining if parallel texts are present*/
    private var parPresent = false
    /**a placeholder with current page's title text (Cs)*/
    private var chapterTitleCs: String = ""
    /**a placeholder with current page's title text (Ru)*/
    private var chapterTitleRu: String = ""
    /**a placeholder with current page's text*/
    private var chapterText: List<Line> = emptyList()
    /** a private placeholder for all favorites of the current page **/
    private var chapterFavorites: Set<Favorite> = emptySet()
    /**ordinates (y) of the lines on the page*/
    private var lineOrdinates: SparseArray<Float> = SparseArray()
    /**coordinates for word wraps (index after the last char) on the page, true where a hyphen is drawn (Cs)*/
    private var wrapCoordsCs: SparseArray<SparseBooleanArray> = SparseArray()
    /**coordinates for word wraps (index after the last char) on the page, true where a hyphen is drawn (Ru)*/
    private var wrapCoordsRu: SparseArray<SparseBooleanArray> = SparseArray()
    /**stores alignment values for Cs whitespaces*/
    private var spaceWidthsCs: SparseArray<SparseArray<Float>> = SparseArray()
    /**stores alignment values for Ru whitespaces*/
    private var spaceWidthsRu: SparseArray<SparseArray<Float>> = SparseArray()
    /**options for custom text painting*/
    lateinit var options: ReaderSettings
    /**the vertical offset of the parallel text calculated*/
    private var parOffsetY = 0f
    /**the horizontal bounds of the parallel text block calculated*/
    private var parLeftOffsetX = 0f
    private var parRightOffsetX = 0f
    /**the offset for the Cs text painting*/
    private var csTextOffsetX = 0f
    //Offsets for the Ru text painting
    private var ruTextOffsetX = 0f
    private var ruTextOffsetY = 0f
    private var totalHeight: Int = 0
    /**paint object for Cs text drawing*/
    private val paintCs: Paint
    /**paint object for Ru text drawing*/
    private val paintRu: Paint
    /**paint object for selected text drawing*/
    private val paintSelection: Paint
    /**paint object for pressed parallel line drawing*/
    private val paintPressed: Paint
    /** object for painting favorite selections **/
    private val paintFavorites: Paint
    var isEditModeCs = false
    var isEditModeRu = false
    var isDictMode = false
    var isDictWordPressed = false
    private var pressedParallelLine: Int = 0
    /**
     * -1 means no favorite is pressed; drawing checks for > -1.
     */
    private var pressedFavoriteId: Long = -1L
    /**current Cs text selection (in Cs edit mode)*/
    var textSelectionCs: TextSelection? = null
    /**current Ru text selection (in Ru edit mode)*/
    var textSelectionRu: TextSelection? = null
    /**two handles enclosing selected area*/
    private val selectionHandleStart: SelectionHandle
    private val selectionHandleEnd: SelectionHandle

    /**
     * Draws the visible part of the chapter; offset is the vertical scroll in pixels and is
     * subtracted from every y.
     */
    private fun paintChapterText(canvas: Canvas, offset: Int) {
        // options is lateinit; nothing is drawn until it is set.
        if (!::options.isInitialized) {
            return
        }
        val canvasWidth = measuredWidth.toFloat()
        val canvasHeight = measuredHeight
        val offsetF = offset.toFloat()
        // Reset so text is filled whatever style the shared paints last had.
        paintCs.strokeWidth = 0f
        paintCs.style = Paint.Style.FILL
        paintRu.strokeWidth = 0f
        paintRu.style = Paint.Style.FILL
        //Draw chapter title
        when {
            // The Cs title wins; the Ru title is drawn only when Cs is absent or its title is
            // empty.
            csPresent && chapterTitleCs.isNotEmpty() -> {
                paintCs.textSize = options.fontSizeCs * 1.2f
                paintCs.color = options.colorCinnabar
                val baseline = paintCs.textSize
                // Skips the title once the scroll offset exceeds 1.75 title text sizes.
                if (1.75f * baseline - offsetF >= 0) {  // If not out of screen bounds
                    canvas.drawText(chapterTitleCs, (canvasWidth - paintCs.measureText(chapterTitleCs)) / 2, baseline - offsetF, paintCs)
                }
            }
            ruPresent && chapterTitleRu.isNotEmpty() -> {
                paintRu.textSize = options.fontSizeRu * 1.2f
                paintRu.color = options.colorCinnabar
                // Cleared again after drawing because paintRu is reused for the body text.
                paintRu.isFakeBoldText = true
                val baseline = paintRu.textSize
                if (2.0f * baseline - offsetF >= 0) {  // If not out of screen bounds
                    canvas.drawText(chapterTitleRu, (canvasWidth - paintRu.measureText(chapterTitleRu)) / 2, baseline - offsetF, paintRu)
                }
                paintRu.isFakeBoldText = false
            }
        }
        val size = chapterText.size
        //Get lines interval that fit on canvas
        var startLine = -1
        var endLine = -1
        for (i in 0 until size) {
            if (startLine == -1 && lineOrdinates[i + 1] - offset >= 0) {
                startLine = max(0, i)
            }
            // endLine is exclusive: the scan stops at the first line whose bottom reaches the
            // canvas bottom, or at the last line. lineOrdinates needs entries 0..size, entry i+1
            // being the bottom of line i. If no line reaches the viewport, both stay -1 and no
            // line is drawn.
            if (startLine > -1 && (i == size - 1 || lineOrdinates[i + 1] - offset + 1 >= canvasHeight)) {
                endLine = i + 1
                break
            }
        }
        val pathSelection = Region()
        val pathFavorites = Region()
        val pathPressedFavorite = Region()
        for (l in startLine until endLine) {
            val line = chapterText[l]
            if (line.isGhost && !options.showFullChapters) {
                continue
            }
            //Draw Cs text
            if (csPresent) {
                paintCs.textSize = options.fontSizeCs
                val baseline = paintCs.textSize
                val nextBaseline = baseline * options.fontSpacingCs
                var yPos = lineOrdinates[l] - offsetF
                val csText = line.csText
                // Only the first match is rewritten. From here on every index c, wrap key and
                // space-width key is read against mirrorCs, not line.csText.
                val pattern = Pattern.compile("\\(\u0417\u0430\\?.*?\\.\\) ")
                // With no match the range 1..-1 is empty, so nothing is painted cinnabar.
                var iniStart = 1
                var iniEnd = -1
                val mirror = StringBuilder(csText)
                val mirrorMatcher = pattern.matcher(mirror)
                if (mirrorMatcher.find()) {
                    iniStart = mirrorMatcher.start()
                    // iniEnd is end minus 3 because the rewrite below drops the two parentheses.
                    // For a match "(X.Y.) " at 0..7 the text becomes "X.Y. ", and indices 0..3
                    // (iniStart 0, iniEnd 4) are painted cinnabar without the trailing space.
                    iniEnd = mirrorMatcher.end() - 3
                    val str = mirror.substring(mirrorMatcher.start() + 1, mirrorMatcher.end() - 2).replace('_', ' ')
                    mirror.replace(mirrorMatcher.start(), mirrorMatcher.end(), "$str ")
                }
                val mirrorCs = mirror.toString()
                //Draw line number
                val wordEndCoords = wrapCoordsCs.get(l)
                val spaceWidthArray = spaceWidthsCs.get(l)
                paintCs.textSize = options.fontSizeCs * 0.9f
                val color = if (line.isGhost) options.colorGhost else options.colorNumber
                paintCs.color = color
                val number = line.number
                // Centred in the gutter of width csTextOffsetX left of the text.
                canvas.drawText(number, (csTextOffsetX - paintCs.measureText(number)) / 2, yPos + baseline, paintCs)
                //Draw text line
                val color2 = if (line.isGhost) options.colorGhost else options.colorRegular
                val length = mirrorCs.length
                paintCs.textSize = options.fontSizeCs
                val descent = descentCs
                // whiteSpaceWidth carries over between chars: once a stored width is met at index
                // c, later spaces keep it until another stored index replaces it.
                var whiteSpaceWidth = paintCs.measureText(" ")
                val hyphenWidth = paintCs.measureText("-")
                //get character width cache
                val widths = FloatArray(length)
                // One width per char of mirrorCs, so widths[c] matches index c.
                paintCs.getTextWidths(mirrorCs, widths)
                var lastOffset = 0f
                for (c in 0 until length) {
                    if (options.fontAlignWidthCs && spaceWidthArray != null && spaceWidthArray.indexOfKey(c) >= 0) {
                        whiteSpaceWidth = spaceWidthArray[c]
                    }
                    val char = mirrorCs[c]
                    if (isDictMode) {
                        // In dictionary mode punctuation and whitespace keep the regular colour;
                        // every other char is underlined in the dictionary colour.
                        if ("!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t ".contains(char)) {
                            paintCs.color = color2
                            paintCs.isUnderlineText = false
                        } else {
                            paintCs.color = options.colorDictionary
                            paintCs.isUnderlineText = true
                        }
                    } else {
                        // Ghost lines never get the cinnabar range.
                        if (!line.isGhost && c >= iniStart && c < iniEnd) {
                            paintCs.color = options.colorCinnabar
                        } else {
                            paintCs.color = color2
                        }
                    }
                    // 0 means no wrap after this char, 1 a wrap without hyphen (the char takes no
                    // width), and 2 a wrap followed by a drawn hyphen. Keys are c+1 because wrap
                    // coordinates hold the index after the last char.
                    val isWrapped =
                        if (wordEndCoords == null) {
                            0
                        } else if (wordEndCoords.indexOfKey(c + 1) >= 0) {
                            if (wordEndCoords.get(c + 1)) 2 else 1
                        } else 0
                    val charWidth = when {
                        isWrapped == 1 -> 0f
                        options.fontAlignWidthCs && char == ' ' -> whiteSpaceWidth
                        else -> widths[c]
                    }
                    // Reads as isEditModeCs || (isDictMode && isDictWordPressed), so the pressed
                    // dictionary word is also marked through textSelectionCs.
                    if (isEditModeCs || isDictMode && isDictWordPressed) {
                        val selection = textSelectionCs
                        if (selection != null && selection.contains(l, c)) {
                            // Each char adds its own rectangle, widened by the hyphen when one
                            // follows and by one pixel so that rounded neighbours overlap and the
                            // union forms one area.
                            pathSelection.op(
                              (lastOffset + csTextOffsetX).roundToInt(), yPos.roundToInt(),
                              (lastOffset + csTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + baseline + descent).roundToInt(), Region.Op.UNION)
                        }
                    }
                    if (options.showFavorites && !isEditModeCs && !isEditModeRu && !isDictMode) {
                        val listFavorites = chapterFavorites.filter { favorite -> favorite.contains(l, c) }
                        //if the char is inside a favorite - add it to the highlight area

                        listFavorites.forEach { favorite ->
                            pathFavorites.op((lastOffset + csTextOffsetX).roundToInt(), yPos.roundToInt(),
                              (lastOffset + csTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + baseline + descent).roundToInt(), Region.Op.UNION)
                            //Also highlight the pressed favorite
                            if(favorite.id == pressedFavoriteId) {
                                pathPressedFavorite.op((lastOffset + csTextOffsetX).roundToInt(), yPos.roundToInt(),
                                  (lastOffset + csTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + baseline + descent).roundToInt(), Region.Op.UNION)

                            }
                        }
                    }
                    // Drawn one char at a time so each can take its own width, colour and wrap.
                    canvas.drawText(char.toString(), lastOffset + csTextOffsetX, yPos + baseline, paintCs)
                    lastOffset += charWidth
                    if (isWrapped == 2) {
                        canvas.drawText("-", lastOffset + csTextOffsetX, yPos + baseline, paintCs)
                    }
                    // After any wrap the next char starts a new row nextBaseline lower, at the
                    // left edge.
                    if (isWrapped > 0) {
                        yPos += nextBaseline
                        lastOffset = 0f
                    }
                }
            }
            //Draw Ru text
            if (ruPresent) {
                paintRu.textSize = options.fontSizeRu
                val baseline = paintRu.textSize
                var yPos = lineOrdinates[l] - offsetF
                val ruText = line.ruText
                val length = ruText.length
                val wordEndCoords = wrapCoordsRu.get(l)
                val spaceWidthArray = spaceWidthsRu.get(l)
                if (!csPresent) {
                    paintRu.textSize = options.fontSizeRu * 0.9f
                    val color = if (line.isGhost) options.colorGhost else options.colorNumber
                    paintRu.color = color
                    //Draw line number
                    val number = (l + 1).toString()
                    canvas.drawText(number, (csTextOffsetX - paintRu.measureText(number)) / 2, yPos + ruTextOffsetY + baseline, paintRu)
                }
                //Draw text line
                paintRu.textSize = options.fontSizeRu
                val color2 = if (line.isGhost) options.colorGhost else options.colorRegular
                paintRu.color = color2
                val descent = descentRu
                var whiteSpaceWidth = paintRu.measureText(" ")
                val hyphenWidth = paintRu.measureText("-")
                val widths = FloatArray(length)
                paintRu.getTextWidths(ruText, widths)
                var lastOffset = 0f
                for (c in 0 until length) {
                    if (options.fontAlignWidthRu && spaceWidthArray != null && spaceWidthArray.indexOfKey(c) >= 0) {
                        whiteSpaceWidth = spaceWidthArray[c]
                    }
                    val char = ruText[c]
                    val isWrapped =
                        if (wordEndCoords == null) {
                            0
                        } else if (wordEndCoords.indexOfKey(c + 1) >= 0) {
                            if (wordEndCoords.get(c + 1)) 2 else 1
                        } else 0
                    val charWidth = when {
                        isWrapped == 1 -> 0f
                        options.fontAlignWidthRu && char == ' ' -> whiteSpaceWidth
                        else -> widths[c]
                    }
                    if (isEditModeRu) {
                        val selection = textSelectionRu
                        if (selection != null && selection.contains(l, c)) {
                            pathSelection.op(
                              (lastOffset + ruTextOffsetX).roundToInt(), (yPos + ruTextOffsetY).roundToInt(),
                              (lastOffset + ruTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + ruTextOffsetY + baseline + descent).roundToInt(), Region.Op.UNION)
                        }
                    }
                    canvas.drawText(char.toString(), lastOffset + ruTextOffsetX, yPos + ruTextOffsetY + baseline, paintRu)
                    lastOffset += when {
                        options.fontAlignWidthRu && char == ' ' -> whiteSpaceWidth
                        else -> widths[c]
                    }
                    if (wordEndCoords != null && wordEndCoords.indexOfKey(c + 1) >= 0) {
                        if (wordEndCoords.get(c + 1)) {
                            canvas.drawText("-", lastOffset + ruTextOffsetX, yPos + ruTextOffsetY + baseline, paintRu)
                        }
                        yPos += baseline * options.fontSpacingRu
                        lastOffset = 0f
                    }
                }
            }
            //Draw parallel text
            if (parPresent) {
                var yPos = lineOrdinates[l] - offsetF
                paintRu.color = if (line.isGhost) options.colorGhost else options.colorNumber
                paintRu.textSize = options.fontSizeRu * 0.85f
                val baseline = paintRu.textSize
                // Parallel rows are 1.2 text sizes apart.
                val nextBaseline = baseline * 1.2f
                val parallel = line.parallel
                for (p in parallel) {
                    val nextYPos = yPos + nextBaseline
                    // Stops when the row after this one would pass the bottom of the line's slot
                    // and draws an ellipsis in place of this entry. Example: slot 100, size 20,
                    // step 24: rows at 0, 24 and 48 are drawn; at 72 the next row would end at
                    // 116, so "..." appears there.
                    if (nextYPos + baseline > lineOrdinates[l + 1] - offsetF) {
                        // This is the x that centres "..." between the left and right parallel
                        // bounds.
                        val availableWidth = parRightOffsetX + parLeftOffsetX - paintRu.measureText("...")
                        // Raised by half the text size so the ellipsis sits between rows.
                        canvas.drawText("...", availableWidth / 2, yPos + parOffsetY + baseline - baseline / 2, paintRu)
                        break
                    }
                    canvas.drawText(p, (parRightOffsetX + parLeftOffsetX - paintRu.measureText(p)) / 2, yPos + parOffsetY + baseline, paintRu)
                    yPos = nextYPos
                }
            }
        }
        // Favorite regions are only collected in the Cs loop, so without Cs text there is nothing
        // to draw.
        if (csPresent) {
            //Draw all favorites that are in the page
            if(options.showFavorites && !isEditModeCs && !isEditModeRu && !isDictMode) {
                canvas.drawPath(pathFavorites.boundaryPath, paintFavorites)
                //Draw pressed favorite
                if (pressedFavoriteId > -1) {
                    // The pressed favorite's area is painted a second time over the union with the
                    // same paint.
                    canvas.drawPath(pathPressedFavorite.boundaryPath, paintFavorites)
                }
            }
        }
        //Draw selection area in edit mode
        if (isEditModeCs || isEditModeRu) {
            // pathSelection holds the rectangles of both the Cs and the Ru selection.
            canvas.drawPath(pathSelection.boundaryPath, paintSelection)
            selectionHandleStart.draw(canvas, offsetF)
            selectionHandleEnd.draw(canvas, offsetF)
        }
        //Draw pressed word area in dictionary mode
        if (csPresent && isDictMode && isDictWordPressed) {
            canvas.drawPath(pathSelection.boundaryPath, paintSelection)
        }
        //Draw pressed parallel line if present
        if (parPresent && pressedParallelLine > -1) {
            val startY = lineOrdinates[pressedParallelLine] - offset
            // The last line has no following ordinate, so totalHeight closes the highlight; both
            // ends are shifted by offset below.
            val endY = if (pressedParallelLine + 1 < size) lineOrdinates[pressedParallelLine + 1].toInt() else totalHeight
            canvas.drawRect(parLeftOffsetX, startY + parOffsetY, parRightOffsetX, endY - offset + parOffsetY, paintPressed)
        }
    }
}
