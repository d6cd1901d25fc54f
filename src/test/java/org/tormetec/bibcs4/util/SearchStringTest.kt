/*
 * Tests three things: parsing typed references into a LocationSet with the app's book metadata,
 * title expansion in CsEncode, and the validation regex used for keyboard input.
 */
package org.tormetec.bibcs4.util

import indexer.CsEncode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.tormetec.bibcs4.model.Metadata

@RunWith(RobolectricTestRunner::class)
class SearchStringTest {
    /**
     * Each test instance fills its Metadata with every book that loadMetadata returns.
     */
    private val metadata = Metadata().apply { loadMetadata(RuntimeEnvironment.getApplication()).forEach(::addBook) }

    @Test
    fun parsesRangesListsAndWholeChapters() {
        val set = parseSearchString(metadata, "Мф. 3:1-2; быт.1:1, 3-4;Мк 1;аКор.1:2")
        assertEquals("Мф. 3:1-2; быт.1:1, 3-4;Мк 1;аКор.1:2", set.name)
        assertTrue(set.isLimited)
        assertEquals(listOf(51 to 3, 1 to 1, 52 to 1, 64 to 1), set.locations.map { it.book to it.chapter })
        // A whole chapter's filter prints as NULL, and lists and ranges print as single verses, so
        // "1, 3-4" becomes "1,3,4".
        assertEquals(listOf("1,2", "1,3,4", "NULL", "2"), set.locations.map { it.filter.toString() })
    }

    @Test
    fun titleAbbreviationsExpandTheLongerFormBeforeTheShorterOneOfTheSameStart() {
        // "сл7в" stands for "слав", "сл7" for "сол".
        assertEquals(listOf("слава", "солнце"), listOf("сл7ва", "сл7нце").map(CsEncode::replaceTitles))
    }

    @Test
    fun rejectsUnknownBooksChaptersAndMalformedReferences() {
        // Every case must throw: an unknown book, a chapter not in the data, chapter 0, a colon
        // with no verse, empty input, and separators alone.
        for (query in listOf("Абв.1:1", "Мф.4", "Быт.0", "Мф.3:", "", " ; ")) {
            assertThrows(query, IllegalArgumentException::class.java) { parseSearchString(metadata, query) }
        }
    }

    @Test
    fun validationPatternAcceptsWhatTheVersesKeyboardEnters() {
        val validator = metadata.generateSearchValidationPattern().toRegex()
        // VersesFragment tests the lower-cased input with ";" appended; book keys insert "Мф. ".
        fun valid(input: String) = "${input.lowercase()};" matches validator
        for (input in listOf("Мф. 3:1-2", "Мф. 3:1-2, 5; Мк. 1", "быт 1:1", "аКор. 1:2")) {
            assertTrue(input, valid(input))
        }
        // Incomplete input fails: a book with no chapter, a trailing colon or dash, and verses
        // with no book.
        for (input in listOf("Абв. 1", "Мф. ", "Мф. 3:", "Мф. 3:1-", "3:1")) {
            assertFalse(input, valid(input))
        }
    }
}
