/*
 * Finds hyphenation offsets in a word by turning each character into a type letter and matching
 * type patterns, optionally first splitting off leading known prefixes. hyphenateWord builds the
 * type string without '_' characters, recording in specials where each one sat, then inserts marks
 * by rule both into that string and into a copy of the word, using specials to convert positions.
 * The marked copy is then split, and the running syllable lengths are returned.
 */
package org.tormetec.bibcs4.util

/**
 * getLetterType tests these strings in its own order, and the first match wins: TYPE_x and TYPE_X
 * give 'x', while TYPE_O and TYPE_o give 'o'.
 */
private const val TYPE_x = "FPTVXfptvxЅѕБВГДЖЗКЛМНПРСТФХЦЧШЩбвгджзклмнпрстфхцчшщ"
private const val TYPE_O = "}‹№"
private const val TYPE_o = "0ABEHIJKMNOQSUWYZaehijkmnoqsuwyz{|ЂЃѓ†‡‰ЉЊЌЋЏљ›њќћџЎўЈҐЁЇ±ІіґµёєјїАЕИОУЫЭЮЯаеиоуыэюя"
private const val TYPE_t = "&+7<=>?Cbcdg€"
private const val TYPE_X = "9DGLRlr…ђ™¦§©®"

/**
 * TYPE_i gives 'i', while TYPE__ and TYPE_t give '_', which hyphenateWord leaves out of the type
 * string.
 */
private const val TYPE_i = "8_ЙЪЬйъь"
private const val TYPE__ = "!\"#$%'()*,-.123456:;@[\\]^`~‚„‘’“”•–—¤Є«¬°¶·»"

private const val MARK: String = "/"
private const val MAX_PREFIXES = 2

/**
 * Implementation of [Hyphenator] based on letter type patterns and known prefixes.
 */
class CsHyphenator(private val checkPrefixes: Boolean) : Hyphenator {

    /**
     * Maps a type pattern to the offset of the mark inside a match, e.g. "oxxxo" with 2 becomes
     * "ox/xxo". mapOf keeps this order, and a mark added by an earlier rule breaks later matches
     * across it.
     */
    private val rules: Map<String, Int> = mapOf(
        "ioo" to 1,
        "iox" to 1,
        "ixo" to 1,
        "ixx" to 1,

        "xooxo" to 3,
        "oxxxxo" to 3,
        "oxxxo" to 2,
        "xoxo" to 2,
        "oxxo" to 2,
        "xooo" to 2,
        "xoox" to 2,
    )

    // Some entries contain Latin lookalike letters (a, e, i) or the digit 0
    private val knownPrefixes: Set<String> = setOf(
        "Не", "не",
        "Из", "из",
        "Ис", "ис",
        "По", "по",
        "Со", "со",
        "Пре", "пре",
        "При", "при",
        "Про", "про",
        "Пр0", "пр0",
        "Прi", "прi",
        "Прі", "прі",
        "Прї", "прї",
        "Прј", "прј",
        "Вос", "вос",
        "Воз", "воз",
        "Рос", "рос",
        "Р0с", "р0с",
        "Роз", "роз",
        "Р0с", "р0с",
        "Рас", "рас",
        "Рaс", "рaс",
        "Рaз", "рaз",
        "Без", "без",
        "Бeз", "бeз",
        "Бес", "бес",
        "Бeс", "бeс",
        "Все", "все",
        "Пред", "пред",
        "Пере", "пере",
        "Пeре", "пeре",
        "Перe", "перe",
        "Перво", "перво",
        "Пeрво", "пeрво")

    /**
     * Returns one of 'x', 'o', 'i', '_' letter types (or ' ' for unknown characters)
     */
    private fun getLetterType(source: Char): Char = when {
        // Unknown characters give ' ', which no rule contains, so no rule can match across them.
        source in TYPE_x -> 'x'
        source in TYPE_X -> 'x'
        source in TYPE_O -> 'o'
        source in TYPE_o -> 'o'
        source in TYPE_i -> 'i'
        source in TYPE__ -> '_'
        source in TYPE_t -> '_'
        else -> ' '
    }

    /**
     * Returns number of special characters (position other than -1) located at or before specified position
     */
    private fun IntArray.specialsBefore(position: Int): Int {
        // Entries of -1 never count; a special equal to position lies just before that letter, so
        // a mark inserted there lands after it.
        return filter { it in 0..position }.size
    }

    /**
     * Returns a copy of this array with added 1 to every value greater than [position]
     */
    private fun IntArray.shiftSpecials(position: Int): IntArray {
        return map { if (it > position) it + 1 else it }.toIntArray()
    }

    override fun hyphenateWord(word: String): IntArray {
        if (word.length <= 3) {
            return intArrayOf()
        } else {
            var ret = word
            val prefixes = IntArray(MAX_PREFIXES)
            // Holds, for each character of word, the type-string position it sits before if it is
            // '_', otherwise -1.
            var specials = IntArray(word.length)
            var prefixesCount = 0
            var prefix = ""
            var type = ' '
            var builder = StringBuilder()
            var oCount = 0
            for ((index, ch) in word.withIndex()) {
                type = this.getLetterType(ch)
                if (type == '_') {
                    specials[index] = builder.length - prefixesCount
                } else {
                    specials[index] = -1
                    if (type == 'o') {
                        ++oCount
                    }

                    if (this.checkPrefixes) {
                        // prefix holds the letters since the last prefix mark; if they form a
                        // known prefix, the mark goes before ch, unless ch is of type 'i'.
                        if (type != 'i' && prefixesCount < MAX_PREFIXES && (prefix in this.knownPrefixes)) {
                            if (prefix.equals("пре", true) && ch == 'д') {
                                // "пре" before "д" gets no mark when "д" is followed by a non-'o'
                                // letter; prefix then grows to "пред", which is itself known, so
                                // the mark lands after "д".
                                if (index < word.length - 1 && getLetterType(word[index + 1]) != 'o') {
                                    // no boundary after "пре" here: "д" is not followed by a vowel
                                } else {
                                    prefixes[prefixesCount] = builder.length - prefixesCount
                                    builder.append(MARK)
                                    prefix = ""
                                    ++prefixesCount
                                }
                            } else {
                                prefixes[prefixesCount] = builder.length - prefixesCount
                                builder.append(MARK)
                                prefix = ""
                                ++prefixesCount
                            }
                        }

                        prefix += ch
                    }
                    builder.append(type)
                }
            }

            var word = builder.toString()
            // Fewer than two 'o' letters means no split, even if prefixes were found.
            if (oCount <= 1) {
                return intArrayOf()
            }

            if (this.checkPrefixes) {
                for (i in 0 until prefixesCount) {
                    val p = prefixes[i] + i
                    // Adding the specials at or before p gives the position in ret.
                    val sp = p + specials.specialsBefore(p)
                    ret = ret.substring(0, sp) + MARK + ret.substring(sp)
                    specials = specials.shiftSpecials(p)
                }
            }

            for ((rule, shift) in this.rules) {
                var index = word.indexOf(rule)
                // Each inserted mark ends the current match, so searching again from the start
                // finds the next one.
                while (index > -1) {
                    val i = index + shift
                    val ind = i + specials.specialsBefore(i)
                    word = word.substring(0, i) + MARK + word.substring(i)
                    ret = ret.substring(0, ind) + MARK + ret.substring(ind)
                    specials = specials.shiftSpecials(i)
                    index = word.indexOf(rule)
                }
            }

            val syllables: List<String> = ret.split(MARK.toRegex()).dropLastWhile { it.isEmpty() }
            val hyphens = IntArray(syllables.size - 1)
            for (index in hyphens.indices) {
                // Running syllable lengths are break offsets in the original word: lengths 2, 3
                // and 2 give [2, 5].
                hyphens[index] = (if (index == 0) 0 else hyphens[index - 1]) + syllables[index].length
            }

            return hyphens
        }
    }
}
