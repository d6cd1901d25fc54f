package org.tormetec.bibcs4.util

import android.content.Context
import android.graphics.Typeface
import com.google.gson.Gson
import java.io.DataInputStream
import java.nio.charset.Charset
import java.util.Calendar
import java.util.GregorianCalendar
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.model.CalendarEntry
import org.tormetec.bibcs4.model.CalendarReading
import org.tormetec.bibcs4.model.IndexerCoords
import org.tormetec.bibcs4.model.IndexerData
import org.tormetec.bibcs4.model.IndexerSpell
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.LineCode
import org.tormetec.bibcs4.model.Location
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Assets utils
 * Load fonts, lines, metadata, and etc.
 */

//Encoding used in text files
private val CP1251 = Charset.forName("Windows-1251")

/**
 * Load font item for specified name (resource within FONTS group)
 * @param context parent context
 * @param name resource name
 * @return typeface object
 */
fun loadFont(context: Context, name: String): Typeface {
    // The name is given without its extension.
    return Typeface.createFromAsset(context.assets, String.format("fonts/%s.ttf", name))
}

/**
 * Read a single CS chapter text in given book
 * @param context app context
 * @param lines application lines collection
 */
fun loadChapterCsText(context: Context, lines: MutableList<Line>, book: Int, chapter: Int) {
    // Example: book 5, chapter 12 gives "books/book005/cs012.txt".
    val path = String.format("books/book%03d/cs%03d.txt", book, chapter)
    var i = 0
    // A non-empty list means another loader already created the lines, so this file's lines
    // overwrite entries by position. The file must then not have more lines than the list.
    // Otherwise new lines are numbered from 1.
    val append = !lines.isEmpty()
    context.assets.open(path).bufferedReader(CP1251).useLines {
        for (line in it) {
            when {
                append -> lines[i++].csText = line
                else ->
                    lines.add(Line((i++ + 1).toCsNumber()).apply { csText = line })
            }
        }
    }
}

/**
 * Read a single RU chapter text in given book
 * @param context app context
 * @param lines application lines collection
 */
fun loadChapterRuText(context: Context, lines: MutableList<Line>, book: Int, chapter: Int) {
    val path = String.format("books/book%03d/ru%03d.txt", book, chapter)
    var i = 0
    val append = !lines.isEmpty()
    context.assets.open(path).bufferedReader(CP1251).useLines {
        for (line in it) {
            when {
                append -> lines[i++].ruText = line
                else ->
                    lines.add(Line((i++ + 1).toCsNumber()).apply { ruText = line })
            }
        }
    }
}

/**
 * Read a single PAR chapter in given book
 * @param context app context
 * @param lines application lines collection
 */
fun loadChapterParallels(context: Context, lines: MutableList<Line>, book: Int, chapter: Int) {
    val path = String.format("books/book%03d/par%03d.txt", book, chapter)
    var i = 0
    val append = !lines.isEmpty()
    context.assets.open(path).bufferedReader(CP1251).useLines {
        for (line in it) {
            when {
                append -> lines[i++].parseParallel(line)
                else ->
                    lines.add(Line((i++ + 1).toCsNumber()).apply { parseParallel(line) })
            }
        }
    }
}


/**
 * Read calendar holiday info for the entire year
 * @param context app context
 * @param year target year
 * @return boolean matrix, true for values of at least 10
 */
@Synchronized
fun loadCalendarYear(context: Context, year: Int): Array<BooleanArray> {
    // Top-level @Synchronized functions share one lock, so the two calendar loaders never run at
    // once.
    val path = String.format("calendar/%04d/info.csv", year)
    return context.assets.open(path).bufferedReader().useLines {
        // Each CSV row becomes one array. A non-integer cell throws NumberFormatException.
        it.map { line ->
            line.split(",").map { it.toInt() >= 10 }.toBooleanArray()
        }.toList().toTypedArray()
    }
}

/**
 * Read contents for single day
 * @param context app context
 * @param year target year
 * @param month target month
 * @param day target day
 * @return parsed calendar entry
 */
@Synchronized
fun loadCalendarDay(context: Context, year: Int, month: Int, day: Int): CalendarEntry {
    val result = CalendarEntry()
    // Calendar months are zero-based, so month must be 0..11. DAY_OF_YEAR is 1-based; for example,
    // 1 February gives 32 and the file "032.xml".
    val dayIndex = GregorianCalendar(year, month, day).get(Calendar.DAY_OF_YEAR)
    val path = String.format("calendar/%04d/%03d.xml", year, dayIndex)
    //Read XML data
    val parser = XmlPullParserFactory.newInstance().newPullParser()
    // The value is -1 outside any "o", "a" or "g" block. A reading closed while it is -1 matches
    // no branch and is dropped.
    var listReadings = -1
    var reading: CalendarReading? = null
    context.assets.open(path).use { stream ->
        parser.setInput(stream, "UTF-8")
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name.toLowerCase()
                    when (name) {
                        "f" -> result.subtitle = parser.nextText()
                        "entry" -> result.isHoliday = parser.getAttributeValue(0)?.toBoolean() ?: false
                        "o" -> listReadings = 0
                        "a" -> listReadings = 1
                        "g" -> listReadings = 2
                        "r" -> reading = CalendarReading()
                        "t" -> result.title = parser.nextText()
                        "l" -> reading?.let { it.link = parser.nextText().trim() }
                        "c" -> reading?.let { it.comment = parser.nextText().trim() }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val name = parser.name.toLowerCase()
                    when (name) {
                        "o", "a", "g" -> listReadings = -1
                        "r" -> reading?.let {
                            when (listReadings) {
                                0 -> result.readingsOld.add(it)
                                1 -> result.readingsApostle.add(it)
                                2 -> result.readingsGospel.add(it)
                            }
                            // This is cleared so that "l" and "c" tags outside an "r" element are
                            // ignored.
                            reading = null
                        }
                    }
                }
            }
            // After nextText() the parser sits on that tag's END_TAG, so this skips it. The "f",
            // "t", "l" and "c" end tags are never seen above.
            parser.next()
        }
    }
    return result
}


/**
 * Get content of a single line in CS version
 * @param context app context
 * @param code target line id
 * @return line content
 */
fun loadSingleCsLine(context: Context, code: LineCode): String {
    val path = String.format("books/book%03d/cs%03d.txt", code.book, code.chapter)
    return context.assets.open(path).bufferedReader(CP1251).useLines {
        // code.line is 1-based. first() throws if the chapter has fewer lines.
        it.drop(code.line - 1).first()
    }
}

/**
 * Create a list of reference readings in both CS and RU versions
 * @param context app context
 * @param locations target lines list
 * @param titles chapter coords of each location (e.g. "Мф.3"); each line's title adds ":" and its verse number
 * @return list of read LINES containing both CS and RU items
 */
fun loadParallelReadings(context: Context,
                         locations: List<Location>,
                         titles: List<String>): List<Line> {
    val result = mutableListOf<Line>()
    locations.forEachIndexed { n, location ->
        //Read chapter
        var pathText = String.format("books/book%03d/cs%03d.txt", location.book, location.chapter)
        val listCs = try {
            context.assets.open(pathText).bufferedReader(CP1251).use { it.readLines() }
        } catch (e: Exception) {
            listOf<String>()
        }
        pathText = String.format("books/book%03d/ru%03d.txt", location.book, location.chapter)
        val listRu = try {
            context.assets.open(pathText).bufferedReader(CP1251).use { it.readLines() }
        } catch (e: Exception) {
            listOf<String>()
        }
        //Cut relevant lines
        val maxLen = Math.max(listCs.size, listRu.size)
        //Map relevant CS and RU lines
        (0 until maxLen).filter {
            // The filter is given 1-based line numbers, while i is 0-based.
            location.filter.check(it + 1)
        }.forEach { i ->
            val line = Line("${titles[n]}:${i + 1}").apply {
                csText = listCs.getOrElse(i) { "" }
                ruText = listRu.getOrElse(i) { "" }
            }
            result.add(line)
        }
    }
    return result
}

/**
 * Load books metafile and parse it with GSON
 * @param context context instance
 * @return array of loaded books
 */
fun loadMetadata(context: Context): Array<Book> {
    return context.assets.open("books/meta.json").reader().use {
        Gson().fromJson(it, Array<Book>::class.java)
    }
}

/**
 * Read indexer file header and get indexer version
 * @param context application context
 * @return indexer version
 */
fun loadBookIndexerVersion(context: Context): Int {
    // Only the leading int is read, which is the same field as the version in loadBookIndexer.
    val stream = DataInputStream(context.assets.open("books/indexer.data"))
    stream.use {
        return it.readInt()
    }
}

/**
 * Load book indexer file from assets.
 * Read indexer.data file and map its content to IndexerData holder
 * @param context application context
 * @return IndexerData object
 */
fun loadBookIndexer(context: Context): IndexerData {
    // The layout is read in this order, all ints big-endian: version, spell count, then per spell
    // an id and a length-prefixed modified UTF-8 string. Next comes the coords count, then seven
    // ints per coord.
    val stream = DataInputStream(context.assets.open("books/indexer.data"))
    stream.use {
        val data = IndexerData()
        data.version = it.readInt()
        val spellSize = it.readInt()
        data.spells = (0 until spellSize).map {
            IndexerSpell().apply {
                id = stream.readInt().toLong()
                spell = stream.readUTF()
            }
        }
        val coordsSize = it.readInt()
        data.coords = (0 until coordsSize).map {
            IndexerCoords().apply {
                // The file holds no id for coords.
                id = 0L
                spellId  = stream.readInt()
                book  = stream.readInt()
                chapter  = stream.readInt()
                line  = stream.readInt()
                index  = stream.readInt()
                start  = stream.readInt()
                end  = stream.readInt()
            }
        }
        return data
    }
}

/**
 * Get full path to local help .html file
 * @return url string targeting help file
 */
val helpIndexURL = "file:///android_asset/help/index.html"
