package org.tormetec.bibcs4.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.util.regex.Pattern
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection

class ReaderPageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    lateinit var options: ReaderSettings

    private var chapterText: List<Line> = emptyList()

    private var textSelectionCs: TextSelection? = null

    private var textSelectionRu: TextSelection? = null

    private var isDictMode = false

    private var isEditModeCs = false

    private var isEditModeRu = false

    /**
     * Get text selected/highlighted by user
     * @param includeGhost - true: include "ghost" lines in selected text; false: otherwise
     * @return selected text
     */
    fun getSelectedText(includeGhost: Boolean): String {
        // Reading the lateinit options before assignment would throw, so an empty result is
        // returned instead.
        if (!this::options.isInitialized) {
            return ""
        }
        return if ((isDictMode || isEditModeCs) && textSelectionCs != null) {
            val result = StringBuilder()
            for (i in (textSelectionCs?.startLine ?: 0)..(textSelectionCs?.endLine ?: 0)) {
                val selLine = chapterText[i]
                // Ghost lines are skipped unless full chapters are shown or the caller asks for
                // them.
                if (!selLine.isGhost || options.showFullChapters || includeGhost) {
                    if (result.isNotEmpty()) {
                        result.append('\n')
                    }
                    val text = selLine.csText
                    val matcher = Pattern.compile("\\(За\\?.*?\\.\\) ").matcher(text)
                    // Unwrap the bracketed marker, turning '_' into spaces
                    val processedText = if (matcher.find()) {
                        // Only the first match is rewritten. The opening bracket and the trailing
                        // ") " are dropped, and a single space is put back after the marker.
                        text.substring(0, matcher.start()) + text.substring(matcher.start() + 1, matcher.end() - 2).replace('_', ' ') + " " + text.substring(matcher.end())
                    } else {
                        text
                    }
                    // The first line starts at startIndex, the last ends at endIndex inclusive,
                    // and middle lines are taken whole. For Cs lines these offsets apply to the
                    // processed text.
                    result.append(processedText.substring(
                        when {
                            i > (textSelectionCs?.startLine ?: 0) -> 0
                            else -> textSelectionCs?.startIndex ?: 0
                        },
                        when {
                            i < (textSelectionCs?.endLine ?: 0) -> processedText.length
                            else -> (textSelectionCs?.endIndex ?: 0) + 1
                        }
                    ))
                }
            }
            result.toString()
        } else if (isEditModeRu && textSelectionRu != null) {
            val result = StringBuilder()
            for (i in (textSelectionRu?.startLine ?: 0)..(textSelectionRu?.endLine ?: 0)) {
                val selLine = chapterText[i]
                if (!selLine.isGhost || options.showFullChapters || includeGhost) {
                    if (result.isNotEmpty()) {
                        result.append('\n')
                    }
                    val text = selLine.ruText
                    result.append(text.substring(
                        when {
                            i > (textSelectionRu?.startLine ?: 0) -> 0
                            else -> textSelectionRu?.startIndex ?: 0
                        },
                        when {
                            i < (textSelectionRu?.endLine ?: 0) -> text.length
                            else -> (textSelectionRu?.endIndex ?: 0) + 1
                        }
                    ))
                }
            }
            return result.toString()
        } else {
            ""
        }
    }
    /**
     * Get coordinates of selected text
     * The resulting string may look like: 12-15,18,21-22
     * @return Navigation coordinates
     */
    fun getSelectedNavCoords(includeGhost: Boolean = true): String {
        if (!this::options.isInitialized) {
            return ""
        }
        // Only the edit modes yield coordinates; dictionary mode returns an empty string here.
        val selection = if (isEditModeCs) {
            textSelectionCs
        } else if (isEditModeRu) {
            textSelectionRu
        } else {
            null
        } ?: return ""
        val result = StringBuilder()
        var start = -1
        var i = selection.startLine
        while (i <= selection.endLine) {
            val hasGap = (!includeGhost && chapterText[i].isGhost && !options.showFullChapters)
            if (start < 0 && !hasGap) {
                if (result.isNotEmpty()) {
                    result.append(',')
                }
                // Coordinates are 1-based line numbers.
                result.append(i + 1)
                start = 0
            }
            // A range also closes before a hidden ghost line. The i + 1 lookup is reached only
            // when i < endLine.
            if (i == selection.endLine ||
                (!includeGhost && chapterText[i + 1].isGhost && !options.showFullChapters)
            ) {
                if (start > 0) {
                    result.append(if (start > 1) '-' else ',').append(i + 1)
                }
                start = -1
            } else if (!hasGap) {
                start++
            }
            i++
        }
        return result.toString()
    }

}
