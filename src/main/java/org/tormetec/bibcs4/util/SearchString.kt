package org.tormetec.bibcs4.util

import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.Metadata

/**
 * Verse list of a reference: single verses and ranges separated by commas, e.g. "3-12,15"
 */
private const val VERSES = "\\d+(?:\\s*-\\s*\\d+)?(?:\\s*,\\s*\\d+(?:\\s*-\\s*\\d+)?)*"

/**
 * One reference: short name, an optional dot and blanks, chapter, then optionally ":" and verses
 */
private val REFERENCE = "(.+?)\\.?\\s*(\\d+)(?:\\s*:\\s*($VERSES))?".toRegex()

/**
 * Parses references separated by ";", e.g. "Мф. 5:3-12;Лк.6:20,22;Быт 1" (case-insensitive, empty
 * parts skipped). A reference without verses takes the whole chapter.
 * @throws IllegalArgumentException for a malformed reference or a book or chapter that doesn't exist
 * @return a limited location set named after the query, opened at its first location
 */
fun parseSearchString(metadata: Metadata, query: String): LocationSet {
    val locations = query.split(";").map { it.trim() }.filter { it.isNotEmpty() }.map { reference ->
        val (name, chapterText, verses) = requireNotNull(REFERENCE.matchEntire(reference)) { reference }.destructured
        val book = metadata.getBookOrd(name.trim().lowercase())
        val chapter = chapterText.toInt()
        require(book > 0 && metadata.getChapterSize(book, chapter) > 0) { reference }
        val filter = if (verses.isEmpty()) {
            ChapterFilter.EVERYTHING
        } else {
            ChapterFilter(verses.split(",").flatMap { range ->
                range.split("-").map { it.trim().toInt() }.let { it.first()..it.last() }
            })
        }
        Location(book, chapter, filter)
    }
    require(locations.isNotEmpty()) { query }
    return LocationSet(query, locations, 0, -1f)
}

/**
 * Regex that the lower-cased query followed by ";" must match: one or more references of the known
 * short names, each closed by ";"
 */
fun Metadata.generateSearchValidationPattern(): String =
        "(?:\\s*(?:${allShortNames.joinToString("|") { Regex.escape(it) }})\\.?\\s*\\d+(?:\\s*:\\s*$VERSES)?\\s*;)+"
