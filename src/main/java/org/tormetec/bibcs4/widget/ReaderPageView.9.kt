package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.util.Hyphenator

class ReaderPageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttrs: Int = 0) : View(context, attrs, defStyleAttrs) {

    private var csPresent = false
    private var ruPresent = false
    private var parPresent = false
    /**
     * A set of options used during text drawing
     */
    private lateinit var options: ReaderSettings
    /**
     * Church Slavonic text hyphenator
     */
    private lateinit var hyphenatorCs: Hyphenator
    /**
     * Russian text hyphenator
     */
    private lateinit var hyphenatorRu: Hyphenator
    //Paints
    private val paintCs: Paint
    private val paintRu: Paint

    //Layout info
    private val paddingVert: Float
    private val paddingHorz: Float
    private var chapterText: List<Line>? = null

    /**
     * Calculates new text piece layout information
     */
    private fun calculate(chapterText: List<Line>): CalculationResult {
        val result = CalculationResult()
        // Without settings, an empty result is returned and the presence flags keep their previous
        // values.
        if (!::options.isInitialized) {
            return result
        }
        if (chapterText.isEmpty()) {
            csPresent = false
            ruPresent = false
            parPresent = false
            return result
        } else {
            // A single line with blank Church Slavonic text turns off that column for the whole
            // chapter, even when the option is on. The same rule applies to Russian below.
            csPresent = options.showCsText && chapterText.map { it.csText }.all { !it.isBlank() }
            ruPresent = options.showRuText && chapterText.map { it.ruText }.all { !it.isBlank() }
            parPresent = options.showParallel
        }
        //Item initial positions
        var offsetY = if (csPresent) {
            paintCs.textSize = options.fontSizeCs
            paintCs.textSize * 1.75f
        } else {
            paintRu.textSize = options.fontSizeRu
            paintRu.textSize * 2f
        }
        //Max parallel text width (pixels)
        var maxParWidth = 0f
        // paintRu keeps this reduced size until it is reset for each line. The "000" measurement
        // below therefore also uses 0.85 × Russian size.
        paintRu.textSize = options.fontSizeRu * 0.85f
        if (options.showParallel) {
            //Measure every word parallel text and get the max
            maxParWidth = chapterText
                .asSequence()
                .flatMap { line -> line.ruText.split(" ").asSequence() }
                .map { w -> paintRu.measureText(w) }
                .max() ?: 0f
        }
        //Offset of the text body start from screen left margin
        //If Church Slavonic text present: calculated as the width of "ff" letters + padding
        //otherwise (only Russian): calculated as the width of "000" letters + padding
        paintCs.textSize = options.fontSizeCs * 0.9f
        val textStartX = (if (csPresent) paintCs.measureText("ff") else paintRu.measureText("000")) + paddingHorz
        // textStartX already contains one paddingHorz, so the Church Slavonic text starts two
        // paddings in. For a 20 px "ff" and 8 px padding, textStartX is 28 and csTextOffsetX is
        // 36.
        result.csTextOffsetX = paddingHorz + textStartX
        //Width of single colum (for bi-lingual mode)
        val colWidth: Float
        // The split depends on the options alone, not on csPresent or ruPresent. A language with
        // blank text still halves the width.
        if (options.showCsText && options.showRuText) {
            // For a width of 1000, textStartX 28, padding 8 and no parallel text, this gives 972 /
            // 2 − 16 = 470. ruTextOffsetX is then 24 + 28 + 470 = 522.
            colWidth = ((this.measuredWidth - textStartX) / 2 - 2 * paddingHorz -
                (if (parPresent) paddingHorz + (maxParWidth - paddingHorz) / 2 else 0f))
            result.ruTextOffsetX = 3 * paddingHorz + textStartX + colWidth +
                (if (parPresent) maxParWidth + paddingHorz else 0f)
            // Parallel text is centered in the space right of textStartX.
            result.parLeftOffsetX = (this.measuredWidth + textStartX - maxParWidth) / 2
        } else {
            colWidth = ((this.measuredWidth - textStartX) - 2 * paddingHorz -
                (if (parPresent) maxParWidth + paddingHorz else 0f))
            result.ruTextOffsetX = textStartX + paddingHorz +
                (if (parPresent) paddingHorz + maxParWidth else 0f)
            result.parLeftOffsetX =
                textStartX + paddingHorz + if (options.showCsText) paddingHorz + colWidth else 0f
        }
        result.parRightOffsetX = result.parLeftOffsetX + maxParWidth
        //Saving text offsets
        if (csPresent) {
            // Shifts the smaller fonts down by the size difference so their baselines line up with
            // the Church Slavonic line.
            result.ruTextOffsetY = options.fontSizeCs - options.fontSizeRu
            result.parOffsetY = options.fontSizeCs - options.fontSizeRu * 0.85f
        } else {
            result.ruTextOffsetY = 0f
            result.parOffsetY = options.fontSizeRu - options.fontSizeRu * 0.85f
        }

        var isTop = false
        result.preferredOffsetY = 0
        //Calculating item positions (each position corresponds to item)
        for (i in chapterText.indices) {
            // The position is recorded before ghost lines are skipped, so every index gets an
            // entry. A skipped ghost adds no height and shares its Y with the next line.
            result.addPosition(i, offsetY)
            val line = chapterText[i]
            if (line.isGhost) {
                if (options.showFullChapters.not()) {
                    continue  //Skipping ghosts
                } else if (i == 0) {  //If some ghost lines in top of the page
                    isTop = true
                }
            }
            //Set distance to next element
            if (isTop && !line.isGhost) {    //Skipping ghosts only in top of page
                // With full chapters shown, this stores the Y of the first real line after the
                // leading ghost lines. It fires only once, because isTop is cleared here.
                result.preferredOffsetY = offsetY.toInt()
                isTop = false
            }

            //Calculating Church Slavonic text offset
            var csHeight = 0f // Height of Church Slavonic string (multiline)
            if (csPresent) {
                // Replace _ with ' ' inside the matched mark, so that it is not taken as a line wrap position
                val pattern = Pattern.compile("\\(\u0417\u0430\\?.*?\\.\\) ")
                var czString = line.csText
                val matcher = pattern.matcher(czString)
                if (matcher.find()) {
                    val sb = StringBuilder(czString)
                    val start = matcher.start()
                    val end = matcher.end()
                    // This drops the opening parenthesis and the closing ") ", then adds one space
                    // back. A seven-character match therefore becomes five, and every wrap index
                    // below refers to czString, not line.csText. Only the first match in the line
                    // is rewritten.
                    val found = sb.substring(matcher.start() + 1, matcher.end() - 2)
                    sb.replace(start, end, found.replace('_', ' ') + " ")
                    czString = sb.toString()
                }
                val length = czString.length
                paintCs.textSize = options.fontSizeCs
                val fontSize = paintCs.textSize
                val fontHeight = 1.75f * fontSize //Line height
                val dashWidth = paintCs.measureText("-")
                val spaceWidth = paintCs.measureText(" ") * 0.8f   //Modified space width for aligned mode
                var prevLineWidth = 0f  //Current line length
                val oneSymWidth = FloatArray(length)
                //Accurate measurement of symbols widths
                paintCs.getTextWidths(czString, oneSymWidth)
                result.emptyCsWrapCoords(i)
                var lastWrapEndPos = -1
                var lastWrapStartPos = -1
                var spaceCount = 0
                var followedBySpace = true
                for (j in 0 until length) {
                    if (options.fontAlignWidthCs && j == 0) {
                        result.setCsSpaceWidth(i, j, spaceWidth)
                        lastWrapStartPos = 0
                        spaceCount = 0
                    }
                    if (czString[j] == ' ') {
                        spaceCount += 1 //Spaces counter
                    }
                    var charWidth = oneSymWidth[j]
                    // A hyphen break chosen earlier is reached here. The wrap is recorded with the
                    // flag true, unlike the plain wrap, which passes false.
                    if (lastWrapEndPos == j) {
                        csHeight += options.fontSpacingCs * fontSize //Line change
                        result.addCsWrapCoords(i, j, true)
                        lastWrapStartPos = j
                        prevLineWidth = 0f
                        spaceCount = 0
                        lastWrapEndPos = -1
                    }
                    // Wrap checks happen only at word starts: index 0, or the character after a
                    // space. The word is measured up to the next space, excluding that space.
                    if (followedBySpace) {
                        //If adding just one more word gives us total line width larger than the max...
                        val nextSpace = czString.indexOf(' ', j)
                        val substringEnd = if (nextSpace > -1) nextSpace else length
                        val wordWidth = paintCs.measureText(czString, j, substringEnd)
                        // prevLineWidth already includes the trailing space of the previous word.
                        if (wordWidth + prevLineWidth > colWidth) {
                            lastWrapEndPos = -1
                            //We need to split the word (if hyphenation enabled)
                            if (options.fontHyphenateModeCs > 0) {
                                //Remaining line width
                                val maxWidth = colWidth - prevLineWidth
                                // Hyphenation is tried only if the remaining width exceeds two
                                // dash widths.
                                if (maxWidth > 2 * dashWidth) {
                                    //Get hyphenation positions in the ending of the word
                                    val word = czString.substring(j, substringEnd)
                                    val hyphenIndexes = hyphenatorCs.hyphenateWord(word)
                                    //Find maximal available hyphenation position going down to 0
                                    for (k in hyphenIndexes.size - 1 downTo 0) {
                                        val hyphPos = hyphenIndexes[k]
                                        val hyphWord = word.substring(0, hyphPos)
                                        val currentWordWidth = paintCs.measureText(hyphWord) + dashWidth
                                        //Check if we can fit the word in line
                                        if (currentWordWidth <= maxWidth) {
                                            // hyphPos is relative to the word. For a word starting
                                            // at j=40 with hyphPos 3, the break is taken when the
                                            // loop reaches index 43.
                                            lastWrapEndPos = hyphPos + j
                                            if (options.fontAlignWidthCs) {
                                                result.setCsSpaceWidth(i, lastWrapStartPos,
                                                    (if (spaceCount > 0) (maxWidth - 1 - currentWordWidth) / spaceCount else 0f) + spaceWidth)
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                            //If we cannot fit the word in line, move to next line
                            if (lastWrapEndPos < 0) {
                                csHeight += options.fontSpacingCs * fontSize //Line change
                                result.addCsWrapCoords(i, j, false)
                                if (options.fontAlignWidthCs) {
                                    result.setCsSpaceWidth(i, lastWrapStartPos,
                                        (if (spaceCount > 1) (colWidth - prevLineWidth - 1 + spaceWidth) / (spaceCount - 1f) else 0f) + spaceWidth)
                                }
                                lastWrapStartPos = j
                                spaceCount = 0
                                prevLineWidth = 0f
                            }
                        } else {
                            lastWrapEndPos = -1
                        }
                        followedBySpace = false
                    }
                    // Spaces at index 0 or 1 keep their measured width.
                    if (options.fontAlignWidthCs && j >= 2 && czString[j] == ' ') {
                        charWidth = spaceWidth   //Use modified space width
                    }
                    prevLineWidth += charWidth
                    if (czString[j] == ' ') {
                        followedBySpace = true  //Mark following word
                    }
                }
                if (options.fontAlignWidthCs && lastWrapStartPos > -1) {
                    //Set alignment for the last line
                    result.setCsSpaceWidth(i, lastWrapStartPos, min(spaceWidth / 0.8f, spaceWidth + if (spaceCount > 0) (colWidth - prevLineWidth) / spaceCount else 0f))
                }
                // Each wrap adds fontSpacingCs × size, but the last line adds a full 1.75 × size
                // line height.
                csHeight += fontHeight //Adding height of the last line
            }
            //Calculating russian text offset
            var ruHeight = 0f // Height of russian string (multiline)
            if (ruPresent) {
                val rusString = line.ruText
                val length = rusString.length
                paintRu.textSize = options.fontSizeRu
                val baseFontSize = paintRu.textSize
                val baseFontHeight = 2f * baseFontSize //Line height
                val dashWidth = paintRu.measureText("-")
                val spaceWidth = paintRu.measureText(" ") * 0.8f   //Modified space width for aligned mode
                var prevLineWidth = 0f  //Current line length
                val oneSymWidth = FloatArray(length)
                //Accurate measurement of symbols widths
                paintRu.getTextWidths(rusString, oneSymWidth)
                result.emptyRuWrapCoords(i)
                var lastWrapEndPos = -1
                var lastWrapStartPos = -1
                var spaceCount = 0
                var followedBySpace = true
                for (j in 0 until length) {
                    if (options.fontAlignWidthRu && j == 0) {
                        result.setRuSpaceWidth(i, j, spaceWidth)
                        spaceCount = 0
                        lastWrapStartPos = 0
                    }
                    if (rusString[j] == ' ') {
                        spaceCount += 1 //Spaces counter
                    }
                    var charWidth = oneSymWidth[j]
                    if (lastWrapEndPos == j) {
                        ruHeight += options.fontSpacingRu * baseFontSize  //Line change
                        result.addRuWrapCoords(i, j, true)
                        lastWrapStartPos = j
                        prevLineWidth = 0f
                        spaceCount = 0
                        lastWrapEndPos = -1
                    }
                    if (followedBySpace) {
                        //If adding just one more word gives us total line width larger than the max...
                        val nextSpace = rusString.indexOf(' ', j)
                        val substringEnd = if (nextSpace > -1) nextSpace else length
                        val wordWidth = paintRu.measureText(rusString, j, substringEnd)
                        if (wordWidth + prevLineWidth > colWidth) {
                            lastWrapEndPos = -1
                            //We need to split the word (if hyphenation enabled)
                            if (options.fontHyphenateModeRu > 0) {
                                //Remaining line width
                                val maxWidth = colWidth - prevLineWidth
                                if (maxWidth > 2 * dashWidth) {
                                    //Get hyphenation positions in the ending of the word
                                    val word = rusString.substring(j, substringEnd)
                                    val hyphenIndexes = hyphenatorRu.hyphenateWord(word)
                                    //Find maximal available hyphenation position going down to 0
                                    for (k in hyphenIndexes.size - 1 downTo 0) {
                                        val hyphPos = hyphenIndexes[k]
                                        val hyphWord = word.substring(0, hyphPos)
                                        val currentWordWidth = paintRu.measureText(hyphWord) + dashWidth
                                        //Check if we can fit the word in line
                                        if (currentWordWidth <= maxWidth) {
                                            lastWrapEndPos = hyphPos + j
                                            if (options.fontAlignWidthRu) {
                                                result.setRuSpaceWidth(i, lastWrapStartPos,
                                                    (if (spaceCount > 0) (maxWidth - 1 - currentWordWidth) / spaceCount else 0f) + spaceWidth)
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                            //If we cannot fit the word in line, move to next line
                            if (lastWrapEndPos < 0) {
                                ruHeight += options.fontSpacingRu * baseFontSize  //Line change
                                result.addRuWrapCoords(i, j, false)
                                if (options.fontAlignWidthRu) {
                                    result.setRuSpaceWidth(i, lastWrapStartPos,
                                        (if (spaceCount > 1) (colWidth - prevLineWidth - 1 + spaceWidth) / (spaceCount - 1f) else 0f) + spaceWidth)
                                }
                                lastWrapStartPos = j
                                prevLineWidth = 0f
                                spaceCount = 0
                            }
                        } else {
                            lastWrapEndPos = -1
                        }
                        followedBySpace = false
                    }
                    if (options.fontAlignWidthRu && j >= 2 && rusString[j] == ' ') {
                        charWidth = spaceWidth   //Use modified space width
                    }
                    prevLineWidth += charWidth
                    if (rusString[j] == ' ') {
                        followedBySpace = true  //Mark following word
                    }
                }
                if (options.fontAlignWidthRu && lastWrapStartPos > -1) {
                    //Set alignment for the last line
                    result.setRuSpaceWidth(i, lastWrapStartPos, min(spaceWidth / 0.8f, spaceWidth + if (spaceCount > 0) (colWidth - prevLineWidth) / spaceCount else 0f))
                }
                ruHeight += baseFontHeight  //Adding height of the last line
            }
            // Each row is as tall as its taller column. Parallel text adds no height.
            offsetY += max(csHeight, ruHeight)
        }
        offsetY += paddingVert
        // This is a closing entry at index size, so positions has size + 1 entries. The height of
        // item i is position(i+1) − position(i).
        result.addPosition(chapterText.size, offsetY)
        //Total view height required for the whole text to be fully displayed in vertical direction
        result.totalHeight = offsetY.toInt()
        return result
    }

}
