/*
 * Checks that loadParallelReadings turns each location into one line per selected verse, titled
 * with the given chapter name plus the verse number.
 */
package org.tormetec.bibcs4.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Location

@RunWith(RobolectricTestRunner::class)
class ParallelReadingsTest {

    @Test
    fun everyVerseOfARangeAndOfAWholeChapterGetsItsOwnTitle() {
        // Ин.1:1-3;Евр.1:2;Мф.3: a range, a single verse after it, then a whole chapter.
        val lines = loadParallelReadings(RuntimeEnvironment.getApplication(),
                listOf(Location(54, 1, ChapterFilter(1, 2, 3)), Location(76, 1, ChapterFilter(2)),
                        Location(51, 3, ChapterFilter.EVERYTHING)),
                listOf("Ин.1", "Евр.1", "Мф.3"))
        // The filtered verses come first in input order, then the five verses of the whole chapter
        // Мф.3, numbered 1 to 5.
        assertEquals(listOf("Ин.1:1", "Ин.1:2", "Ин.1:3", "Евр.1:2") + (1..5).map { "Мф.3:$it" }, lines.map { it.number })
        assertEquals("Тогда Иерусалим и вся Иудея выходили к нему.", lines.last().ruText)
    }
}
