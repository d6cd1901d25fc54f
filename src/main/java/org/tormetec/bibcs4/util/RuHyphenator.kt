package org.tormetec.bibcs4.util

/**
 * Performs Russian hyphenation for long words
 * @property checkPrefixes If set to `true` the algorithm will also try to separate known prefixes from the rest of the word
 */
class RuHyphenator(private val checkPrefixes: Boolean) : Hyphenator {

    /**
     * Letter types sequences (for Russian words) mapped to the break offset inside them:
     * * 'x' - consonant letter
     * * 'o' - vowel letter
     * * 'i' - middle letter
     */
    private val rules = mapOf(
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
        "xoox" to 2
    )

    /**
     * Word prefixes after which a break may be inserted
     */
    private val knownPrefixes = setOf(
        "Не", "не", "Из", "из", "Ис", "ис", "По", "по", "Со", "со", "Пре", "пре", "При", "при", "Про",
        "про", "Вос", "вос", "Воз", "воз", "Рос", "рос", "Роз", "роз", "Рас", "рас", "Раз", "раз", "Без",
        "без", "Бес", "бес", "Все", "все", "Пред", "пред", "Пере", "пере", "Перво", "перво"
    )

    /**
     * Returns letter type constant for one letter
     */
    private fun getLetterType(source: Char): Char {
        return when {
            "БВГДЖЗКЛМНПРСТФХЦЧШЩбвгджзклмнпрстфхцчшщ".contains(source) -> 'x'
            "АЕЁИОУЫЭЮЯаеёиоуыэюя".contains(source) -> 'o'
            "ЙЪЬйъь".contains(source) -> 'i'
            else -> '_'
        }
    }


    override fun hyphenateWord(word: String): IntArray {
        if (word.length <= 3) {
            return IntArray(0)
        }
        var _word: String = word
        var source = ""
        val prefixLength = IntArray(2)
        var prefixCount = 0
        var vowelOccured = 0
        var prefix = ""
        //Convert source word to type sequence
        word.forEachIndexed { index, letter ->
            val letterType = getLetterType(letter)
            if (letterType == 'o') {
                vowelOccured += 1
            }
            if (checkPrefixes) {
                //Search for prefix ("пред" followed by a non-vowel is kept whole)
                val extendsToPred = prefix.equals("пре", true) && letter == 'д'
                        && index < word.length - 1 && getLetterType(word[index + 1]) != 'o'
                // A break goes before the current letter only when the text since the last break
                // is a listed prefix (matched case-sensitively, hence both forms), the letter is
                // not й, ъ or ь, and fewer than two prefixes were found.
                if (letterType != 'i' && prefixCount < 2 && knownPrefixes.contains(prefix) && !extendsToPred) {
                    // Stores the prefix length in letters, without earlier slashes; the insertion
                    // loop adds i back.
                    prefixLength[prefixCount] = source.length - prefixCount
                    source += "/"
                    prefixCount++
                    prefix = ""
                }
                prefix += letter
            }
            source += letterType
        }
        if (vowelOccured <= 1) {
            return IntArray(0)
        }
        //Insert prefix breaks
        if (checkPrefixes) {
            for (i in 0 until prefixCount) {
                val position = prefixLength[i] + i
                _word = _word.substring(0, position) + "/" + _word.substring(position)
            }
        }
        // Rules run in map order. Each offset lies strictly inside its pattern, so the inserted
        // "/" breaks that match and indexOf moves on; an offset of 0 or the full length would loop
        // forever.
        rules.forEach { (key, value) ->
            var hit = source.indexOf(key)
            while (hit > -1) {
                val position = hit + value
                source = source.substring(0, position) + "/" + source.substring(position)
                // source and _word hold the same slashes at the same indices, so a position found
                // in source is valid in _word.
                _word = _word.substring(0, position) + "/" + _word.substring(position)
                hit = source.indexOf(key)
            }
        }
        //Convert part lengths to break positions
        val parts = _word.split(Regex("/")).dropLastWhile { it.isEmpty() }
        val result = IntArray(parts.size - 1)
        for (i in result.indices) {
            // Running sums of part lengths give offsets in the original word; e.g. "мама" becomes
            // "ма/ма", giving [2].
            result[i] = (if (i == 0) 0 else result[i - 1]) + parts[i].length
        }
        return result
    }
}
