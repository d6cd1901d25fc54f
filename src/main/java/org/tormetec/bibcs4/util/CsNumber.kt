/*
 * Writes an Int as a letter numeral: toRawCs assembles toBasicCs letters around a '7' mark, and
 * toCsNumber then swaps marked pairs for the strings in BEAUTIFIERS. Values of 1000 and above give
 * an empty string.
 */
package org.tormetec.bibcs4.util

/**
 * Each letter followed by '7' is replaced, in array order, by its paired string.
 */
private val BEAUTIFIERS: Array<Pair<String, String>> = arrayOf("а7" to "№", "г7" to "G", "и7" to "}", "i7" to "‹", "ч7" to "§", "х7" to "¦", "р7" to "R", "с7" to "©")

/**
 * Represents integer as a raw Cs numeral containing the '7' mark (empty for 1000 and above)
 */
private fun toRawCs(number: Int): String {
    val magicSign = '7'
    return when (number) {
        in Int.MIN_VALUE..10 -> "${number.toBasicCs()}$magicSign"
        in 11..19 -> "${(number % 10).toBasicCs()}$magicSign${(10.toBasicCs())}"
        in 20..99 -> {
            val teen = number % 10
            "${(number / 10 * 10).toBasicCs()}$magicSign${teen.toBasicCs()}"
        }
        in 100..999 -> {
            // 800 uses '&' instead of the mark, so BEAUTIFIERS leave it alone. Two-digit
            // remainders other than tens recurse through toCsNumber, e.g. 125 gives "р" followed
            // by the result for 25.
            val teen = number % 100
            if (teen == 0) {
                "${number.toBasicCs()}${if (number == 800) '&' else magicSign}"
            } else if (teen % 10 == 0) {
                val hund = number / 100
                "${(hund * 100).toBasicCs()}${if (hund == 8) '&' else magicSign}${teen.toBasicCs()}"
            } else if (teen < 10) {
                val hund = number / 100
                "${(hund * 100).toBasicCs()}${if (hund == 8) '&' else magicSign}${(number % 10).toBasicCs()}"
            } else {
                "${(number / 100 * 100).toBasicCs()}${teen.toCsNumber()}"
            }
        }
        else -> ""
    }
}

/**
 * Represents integer as a Cs numeral, replacing marked letters with their combined glyphs
 */
fun Int.toCsNumber(): String {
    var result = toRawCs(this)
    // Only results holding a '7' are rewritten; e.g. 13 is raw "г7i" and becomes "Gi".
    if (result.indexOf('7') > -1) {
        for ((key, value) in BEAUTIFIERS) {
            result = result.replace(key, value)
        }
    }
    return result
}

/**
 * Returns the Cs letter for a single unit, ten or hundred value (empty for other values)
 */
private fun Int.toBasicCs(): String {
    // Only exact unit, ten and hundred values have a letter, so toRawCs splits numbers into those
    // parts first.
    return when (this) {
        0 -> ""
        1 -> "а"
        2 -> "в"
        3 -> "г"
        4 -> "д"
        5 -> "є"
        6 -> "ѕ"
        7 -> "з"
        8 -> "и"
        9 -> "f"
        10 -> "i"

        20 -> "к"
        30 -> "л"
        40 -> "м"
        50 -> "н"
        60 -> "x"
        70 -> "o"
        80 -> "п"
        90 -> "ч"

        100 -> "р"
        200 -> "с"
        300 -> "т"
        400 -> "µ"
        500 -> "ф"
        600 -> "х"
        700 -> "p"
        800 -> "t"
        900 -> "ц"
        else -> ""
    }
}
