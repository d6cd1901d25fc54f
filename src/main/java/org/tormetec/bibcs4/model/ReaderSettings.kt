/*
 * Bundles reader display options, fonts and colors. The Russian-text mode and the toggles go into
 * a nested Display, and the outer getters expose the flags Display derives. Two translucent colors
 * are derived from the regular color.
 */
package org.tormetec.bibcs4.model

import android.graphics.Color
import android.graphics.Typeface

/**
 * Mode values: DISABLED shows only the Cs text, PARALLEL shows both texts, and INSTEAD shows only
 * the Ru text.
 */
const val RUSTEXT_MODE_DISABLED = 0

const val RUSTEXT_MODE_PARALLEL = 1

const val RUSTEXT_MODE_INSTEAD = 2

class ReaderSettings(
        showFullChapters: Boolean,
        showRusTextMode: Int,
        showParallel: Boolean,
        showFavorites: Boolean,
        val fontCs: Typeface,
        val fontSizeCs: Float,
        val fontSpacingCs: Float,
        val fontHyphenateModeCs: Int,
        val fontAlignWidthCs: Boolean,
        val fontSizeRu: Float,
        val fontSpacingRu: Float,
        val fontHyphenateModeRu: Int,
        val fontAlignWidthRu: Boolean,
        val colorBackground: Int,
        val colorRegular: Int,
        val colorCinnabar: Int,
        val colorDictionary: Int
) {

    private val display: Display = Display(showFullChapters, showRusTextMode, showParallel, showFavorites)

    val showFullChapters: Boolean
        get() = display.showFullChapters

    val showCsText: Boolean
        get() = display.showCsText

    val showRuText: Boolean
        get() = display.showRuText

    val showParallel: Boolean
        get() = display.showParallel

    val showFavorites: Boolean
        get() = display.showFavorites

    /**
     * Uses the same RGB as colorRegular with alpha 100 of 255. colorNumber uses alpha 135, so
     * numbers are slightly more opaque than ghost text.
     */
    val colorGhost: Int = Color.argb(100, Color.red(colorRegular), Color.green(colorRegular), Color.blue(colorRegular))
    val colorNumber: Int = Color.argb(135, Color.red(colorRegular), Color.green(colorRegular), Color.blue(colorRegular))

    class Display(
            val showFullChapters: Boolean,
            val showRusTextMode: Int,
            val showParallel: Boolean,
            val showFavorites: Boolean
    ) {
        // A mode value outside the three constants leaves both showCsText and showRuText false.
        val showCsText: Boolean = showRusTextMode in setOf(RUSTEXT_MODE_DISABLED, RUSTEXT_MODE_PARALLEL)
        val showRuText: Boolean = showRusTextMode in setOf(RUSTEXT_MODE_PARALLEL, RUSTEXT_MODE_INSTEAD)
    }
}
