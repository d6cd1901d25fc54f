package org.tormetec.bibcs4.widget

/**
 * Pattern of pericope marks in text
 */
private const val PERICOPE = "\\(За\\?.*?\\.\\) "

/**
 * Sign used to hyphenate text
 */
private const val HYPHENATOR = "-"

/**
 * Interline coefficient for RU text
 */
private const val COEF_INTERLINE_RU = 2.0f

/**
 * Interline coefficient for CS text
 */
private const val COEF_INTERLINE_CS = 1.75f

/**
 * Size coefficient for titles
 */
private const val COEF_SIZE_TITLE = 1f

/**
 * Multiplies size of parallels by this coefficient
 */
private const val COEF_SIZE_PARALLEL = 0.85f

/**
 * Coefficient for the scroll distance
 */
private const val COEF_SCROLL_DISTANCE = 0.8f

/**
 * Coefficient applied to text size when shrinking
 */
private const val COEF_SPACE_SHRINK = 0.8f
