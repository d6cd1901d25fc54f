/*
 * Normalizes words whose glyphs are stored as font-specific characters. encodeWord expands
 * combined glyphs into two characters, reads the text back as Windows-1251 bytes and maps each
 * byte through a 256-slot lookup string. replaceTitles rewrites abbreviated spellings into their
 * full form. Both run one regex replacement pass per map entry, in map order, so the order of
 * entries decides the result. The object holds only immutable tables, so calls share no changing
 * state and can be made in any order.
 */
package indexer

import java.nio.charset.Charset

object CsEncode {
    const val DELIMITERS = "!(),./[]:;‚„‘’“”–—•«¬\u00ad»·\n\r\t "
    /**
     * A compile-time constant of symbol, digit and letter characters; several of them ('7', 'c',
     * 'd', 'b', '?', '>') also appear as marks inside the keys of the titles map.
     */
    const val TITLES = "#\$%&+12345678<=>?@C\\^_bcdg~€•"

    // Maps each Windows-1251 byte to a letter; a space marks a byte that is dropped
    // @formatter:off
    private val ENCODING =
            "                                      7    +    \u043e      7\u044a\u0436   =>? \u0430\u044dc\u0434\u0435f\u0433wii\u044f\u043bv\u043e\u043epw\u0440zt\u0443vwx\u0443z 7  \u044a \u0430bcd\u0435fg\u044bii\u044f\u043bv\u043e\u043epw\u0440zt\u0443vwx\u0443z\u0443z\u0438  v\u0430 \u0430 x\u0430i zziw\u0443\u044f\u043ev        \u0442zvw\u0443\u044f\u043e \u0443\u0443i \u0430\u0445\u0447\u044d\u0441    \u0440i \u044fii\u0430\u0443  \u044d\u0430\u0435 i\u0455\u0455i\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f"
    // @formatter:on

    // Single glyphs standing for a letter together with a title mark, expanded before decoding
    private val ligatures = mapOf(
            "9".toRegex() to "\u04367",
            "D".toRegex() to "\u0434c",
            "G".toRegex() to "\u04337",
            "L".toRegex() to "\u043bd",
            "R".toRegex() to "\u04407",
            "l".toRegex() to "\u043b7",
            "r".toRegex() to "\u0440c",
            """\}""".toRegex() to "\u04387",
            "…".toRegex() to "x7",
            "‹".toRegex() to "i7",
            "ђ".toRegex() to "vg",
            "™".toRegex() to "\u04427",
            "¦".toRegex() to "\u04457",
            "§".toRegex() to "\u04477",
            "©".toRegex() to "\u04417",
            "®".toRegex() to "\u0440d",
            "№".toRegex() to "\u04307"
    )

    // Abbreviated words and their full spellings; applied in this order
    private val titles = mapOf(
            "\u0430\u0433\u04337\u043b".toRegex() to "\u0430\u0433\u0433\u0435\u043b",
            "\u0430\u043f7\u043b".toRegex() to "\u0430\u043f\u043e\u0441\u0442\u043e\u043b",
            "\u0430\u043fc\u043b".toRegex() to "\u0430\u043f\u043e\u0441\u0442\u043e\u043b",
            "\u0430\u043f\u0442c".toRegex() to "\u0430\u043f\u043e\u0441\u0442",
            "\u0431\u04337".toRegex() to "\u0431\u043e\u0433",
            "\u0431\u04367".toRegex() to "\u0431\u043e\u0436",
            "\u0431\u04377".toRegex() to "\u0431\u043e\u0437",
            "\u0431\u043b\u0433c\u0432".toRegex() to "\u0431\u043b\u0430\u0433\u043e\u0441\u043b\u043e\u0432",
            "\u0431\u043b7\u0433".toRegex() to "\u0431\u043b\u0430\u0433",
            "\u0431\u043b7\u0436".toRegex() to "\u0431\u043b\u0430\u0436",
            "\u0431\u0446d".toRegex() to "\u0431\u043e\u0433\u043e\u0440\u043e\u0434\u0438\u0446",
            "\u0432\u043b7\u043a".toRegex() to "\u0432\u043b\u0430\u0434\u044b\u043a",
            "\u0432\u043bd\u043a".toRegex() to "\u0432\u043b\u0430\u0434\u044b\u043a",
            "\u0432\u043bd\u0447".toRegex() to "\u0432\u043b\u0430\u0434\u044b\u0447",
            "\u0432\u043bd\u0446".toRegex() to "\u0432\u043b\u0430\u0434\u044b\u0446",
            "\u043a\u0440c\u043d".toRegex() to "\u043a\u0440\u0435\u0441\u0435\u043d",
            "\u0433\u0434c\u0442".toRegex() to "\u0433\u043e\u0441\u043f\u043e\u0434\u0441\u0442",
            "\u0433\u0434c\u0440".toRegex() to "\u0433\u043e\u0441\u0443\u0434\u0430\u0440",
            "\u0433\u0434c".toRegex() to "\u0433\u043e\u0441\u043f\u043e\u0434",
            "\u0433\u043b7\u0433\u043e\u043b".toRegex() to "\u0433\u043b\u0430\u0433\u043e\u043b",
            "\u0433\u043b7\u0448".toRegex() to "\u0433\u043b\u0430\u0448",
            "\u0433\u043b7".toRegex() to "\u0433\u043b\u0430\u0433\u043e\u043b",
            "\u0433\u043fc\u0436".toRegex() to "\u0433\u043e\u0441\u043f\u043e\u0436",
            "\u0434\u04327\u0434".toRegex() to "\u0434\u0430\u0432\u0438\u0434",
            "\u0434\u04327".toRegex() to "\u0434\u0435\u0432",
            "\u0434\u043d7".toRegex() to "\u0434\u0435\u043d",
            "\u0434\u043dc".toRegex() to "\u0434\u043d\u0435\u0441",
            "\u0434\u04417".toRegex() to "\u0434\u0443\u0441",
            "\u0434\u04487".toRegex() to "\u0434\u0443\u0448",
            "\u0434\u04457".toRegex() to "\u0434\u0443\u0445",
            "\u0435\u043fc\u043a".toRegex() to "\u0435\u043f\u0438\u0441\u043a\u043e\u043f",
            "\u0435\u0441\u0442c\u0432".toRegex() to "\u0435\u0441\u0442\u0435\u0441\u0442\u0432",
            "\u0435vg\u043b".toRegex() to "\u0435\u0432\u0430\u043d\u0433\u0435\u043b",
            "\u0437\u0430\\?".toRegex() to "\u0437\u0430\u0447\u0430\u043b\u043e",
            "\u0438\u043c>\u043a".toRegex() to "\u0438\u043cz\u0440\u0435\u043a",
            "i\u0435\u0440c\u043b\u0438\u043c".toRegex() to "i\u0435\u0440\u0443\u0441\u0430\u043b\u0438\u043c",
            "i\u04387\u043b".toRegex() to "i\u0437\u0440\u0430\u0438\u043b",
            "i\u04387\u0441".toRegex() to "i\u0438\u0441\u0443\u0441",
            "\u043a\u0440c\u0442".toRegex() to "\u043a\u0440\u0435\u0441\u0442",
            "\u043a\u04407\u0449".toRegex() to "\u043a\u0440\u0435\u0449",
            "\u043a\u043d7\u0437".toRegex() to "\u043a\u043dz\u0437",
            "\u043b\u04317\u0432".toRegex() to "\u043b\u044e\u0431\u043e\u0432",
            "\u043c\u04407i\u0430".toRegex() to "\u043c\u0430\u0440\u0438\u0430",
            "\u043c\u04427\u0440".toRegex() to "\u043c\u0430\u0442\u0435\u0440",
            "\u043c\u04427\u0438".toRegex() to "\u043c\u0430\u0442\u0438",
            "\u043c\u043bc\u0442".toRegex() to "\u043c\u0438\u043b\u043e\u0441\u0442",
            "\u043c\u043bc\u0440".toRegex() to "\u043c\u0438\u043b\u043e\u0441\u0435\u0440",
            "\u043c\u043bd\u043d".toRegex() to "\u043c\u043b\u0430\u0434\u0435\u043d",
            "\u043c\u043b7\u0442".toRegex() to "\u043c\u043e\u043b\u0438\u0442",
            "\u043c\u0440d".toRegex() to "\u043c\u0443\u0434\u0440",
            "\u043c\u04477\u043d".toRegex() to "\u043c\u0443\u0447\u0435\u043d",
            "\u043c\u0446c".toRegex() to "\u043c\u044d\u0441z\u0446",
            "\u043d\u04317\u0441".toRegex() to "\u043d\u0435\u0431\u0435\u0441",
            "\u043d\u04317".toRegex() to "\u043d\u0435\u0431",
            "\u043d\u0431c".toRegex() to "\u043d\u0435\u0431\u0435\u0441",
            "\u043d\u043d7".toRegex() to "\u043d\u044b\u043d",
            "\u043e\u04467".toRegex() to "\u043e\u0442\u0435\u0446",
            "\u043e\u04477\u0435\u0441\u0442".toRegex() to "\u043e\u0442\u0447\u0435\u0441\u0442",
            "\u043e\u04477".toRegex() to "\u043e\u0442\u0447",
            "\u043f\u0440\u0432d\u043d".toRegex() to "\u043f\u0440\u0430\u0432\u0435\u0434\u0435\u043d",
            "\u043f\u0440d".toRegex() to "\u043f\u0440\u0435\u0434",
            "\u043f\u0440\u043fd\u0431".toRegex() to "\u043f\u0440\u0435\u043f\u043e\u0434\u043e\u0431",
            "\u043f\u0440c\u043d".toRegex() to "\u043f\u0440\u0438\u0441\u043d",
            "\u043f\u0440c\u0442".toRegex() to "\u043f\u0440\u0435\u0441\u0442",
            "\u043f\u0440b\u0440".toRegex() to "\u043f\u0440\u043e\u0440",
            "\u0440\u0436c\u0442\u0432".toRegex() to "\u0440\u043e\u0436\u0434\u0435\u0441\u0442\u0432",
            "\u0441\u043b7\u0432".toRegex() to "\u0441\u043b\u0430\u0432",
            "\u0441\u043b7".toRegex() to "\u0441\u043e\u043b",
            "\u0441\u043f7\u0441".toRegex() to "\u0441\u043f\u0430\u0441",
            "\u0441\u043fc".toRegex() to "\u0441\u043f\u0430\u0441",
            "\u0441\u04427\u043b".toRegex() to "\u0441\u0432z\u0442\u0438\u0442\u0435\u043b",
            "\u0441\u04427".toRegex() to "\u0441\u0432z\u0442",
            "\u0441\u04497".toRegex() to "\u0441\u0432z\u0449",
            "\u0441\u0440d\u0446".toRegex() to "\u0441\u0435\u0440\u0434\u0446",
            "\u0441\u043d7".toRegex() to "\u0441\u044b\u043d",
            "\u0441\u0442\u0440c\u0442".toRegex() to "\u0441\u0442\u0440\u0430\u0441\u0442",
            "\u0442\u0440c\u0442".toRegex() to "\u0442\u0440\u0438\u0441\u0432z\u0442",
            "\u0442\u0440b\u0446".toRegex() to "\u0442\u0440\u043e\u0438\u0446",
            "\u0442\u0440b\u0447".toRegex() to "\u0442\u0440\u043e\u0438\u0447",
            "\u0443\u0447\u043d7".toRegex() to "\u0443\u0447\u0435\u043d",
            "\u0443\u0447\u04427".toRegex() to "\u0443\u0447\u0438\u0442",
            "\u0445\u0440c\u0442".toRegex() to "\u0445\u0440\u0438\u0441\u0442",
            "\u0446\u04407\u043a".toRegex() to "\u0446\u0435\u0440\u043a",
            "\u0446\u04407".toRegex() to "\u0446\u0430\u0440",
            "\u0446\u0440c\u0442".toRegex() to "\u0446\u0430\u0440\u0441\u0442",
            "\u0447\u0442c\u044c".toRegex() to "\u0447\u0435\u0441\u0442\u044c",
            "\u0447\u0442c\u043d".toRegex() to "\u0447\u0435\u0441\u0442\u043d",
            "\u0447\u0442c".toRegex() to "\u0447\u0438\u0441\u0442",
            "\u0447c\u0442\u043d".toRegex() to "\u0447\u0435\u0441\u0442\u043d",
            "\u0447\u043b7\u043a".toRegex() to "\u0447\u0435\u043b\u043e\u0432\u044d\u043a",
            "\u0447\u043b7\u0432".toRegex() to "\u0447\u0435\u043b\u043e\u0432",
            "\u0447c\u0442".toRegex() to "\u0447\u0438\u0441\u0442"
    )


    /**
     * Returns the word in mapped form. For example, 'D' first becomes two characters through the
     * ligatures map, and both are then mapped as bytes. Kotlin bytes are signed, so (it + 256) %
     * 256 turns them into indexes 0..255: byte -1 gives 255 % 256 = 255, the last slot, and byte
     * 65 gives 321 % 256 = 65. A character that Windows-1251 cannot represent is written as the
     * charset's replacement byte and looked up like any other. Slots holding a space are removed
     * by the " +" replace, so the result can be shorter than the input. An empty word yields an
     * empty string.
     */
    fun encodeWord(word: String): String {
        var target = word
        // Each key is a one-character regex and Regex.replace swaps every occurrence, not just the
        // first. This has to run before the byte conversion so that the mark characters it inserts
        // are mapped through ENCODING as well.
        for ((k, v) in ligatures) {
            target = k.replace(target, v)
        }
        // the font glyphs are read back as Windows-1251 bytes and mapped through ENCODING
        return target.toByteArray(Charset.forName("Windows-1251"))
                .map { ENCODING[(it + 256) % 256] }
                .joinToString(separator = "")
                .replace(" +".toRegex(), "")
                .replace('w', '\u043e')
    }

    /**
     * Expands abbreviated words by running every titles pattern over the whole string in turn,
     * with each pass working on the previous pass's output. The patterns are not anchored, so they
     * match inside longer strings as well as whole words. Input that matches no key comes back
     * unchanged, and an empty string stays empty.
     */
    fun replaceTitles(spell: String): String {
        var target = spell
        for ((k, v) in titles) {
            target = k.replace(target, v)
        }
        // The result is the text after the last pass. A replacement's output can still be matched
        // by any later key.
        return target
    }

}
