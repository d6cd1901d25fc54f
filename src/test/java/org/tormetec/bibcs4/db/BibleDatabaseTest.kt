/*
 * Checks the bible database's DAOs on a fresh database under Robolectric. Each call goes through
 * query { }, whose block reaches the DAOs as members. The @Before step drops the previous instance
 * and builds a new one, so each test starts from the seeded rows (one blank tab, two reading
 * plans) and never from rows another test left. Each test writes through one DAO method and reads
 * back through another, checking replacement by id, group deletion taking bookmarks and locations
 * with it, filtering by chapter and searches of the word index.
 */
package org.tormetec.bibcs4.db

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.tormetec.bibcs4.forgetDatabase
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.model.Bookmark
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.model.Chapter
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.History
import org.tormetec.bibcs4.model.LineCode
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.util.loadBookIndexer

@RunWith(RobolectricTestRunner::class)
class BibleDatabaseTest {
    @Before
    fun open() {
        // Must run before getInstance: the first test expects exactly one tab, which only holds if
        // rows from earlier tests are gone.
        forgetDatabase()
        BibleDatabase.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun newDatabaseHoldsOneBlankTabAndTwoReadingPlans() {
        val tabs = query { readerTabDao.getTabsWithLocations() }
        assertEquals(1, tabs.size)
        assertTrue(tabs[0].isEmpty())
        val plans = query { readingsDao.getPlans() }
        // The seed gives the plans in this order, and each plan's sequence entries print as
        // bracketed triples through toString.
        assertEquals(listOf("Евангелие", "Апостол"), plans.map { it.name })
        assertEquals(89, plans[0].sequence.size)
        assertEquals("[51,1,0]", plans[0].sequence[0].toString())
        assertEquals("[77,22,88]", plans[1].sequence[plans[1].sequence.size - 1].toString())
    }

    @Test
    fun aBookOrChapterInsertedAgainUnderItsIdReplacesTheRow() {
        val id = query { bookDao.insertBook(Book().apply { ord = 1; csName = "a" }) }
        // Reusing the returned id makes the second insert hit the same key; the check below
        // expects one row with the new name, neither a conflict nor a second row.
        query { bookDao.insertBook(Book().apply { this.id = id; ord = 1; csName = "b" }) }
        assertEquals(listOf(id to "b"), query { bookDao.getBooks() }.map { it.id to it.csName })
        val chapter = Chapter().apply { ord = 1; size = 3; bookId = id }
        query { bookDao.insertChapters(chapter) }
        // The chapter's generated id is read back so that the second insertChapters, now with size
        // 5, targets the same row.
        chapter.id = query { bookDao.getBookChapters(id) }.single().id
        chapter.size = 5
        query { bookDao.insertChapters(chapter) }
        assertEquals(listOf(5), query { bookDao.getBookChapters(id) }.map { it.size })
    }

    @Test
    fun bookmarkKeepsItsLocationsAndFiltersAndGoesWithItsGroup() {
        val group = BookmarkGroup().apply { name = "g" }
        group.id = query { bookmarkDao.insertGroup(group) }
        val bookmark = Bookmark().apply {
            // As MainActivity adds one: at the end of its group, empty so far.
            name = "b"; groupId = group.id; ord = query { bookmarkDao.getMaxOrderInGroup(group.id) } + 1
            // One location of each filter kind: a list of verses, EVERYTHING and NOTHING.
            locations = listOf(Location(51, 3, ChapterFilter(5, 2)), Location(1, 1, ChapterFilter.EVERYTHING),
                Location(54, 1, ChapterFilter.NOTHING))
        }
        val id = query { bookmarkDao.insertBookmarkWithLocations(bookmark) }
        // getMaxOrderInGroup gave 0 for the empty group, so ord was 0 + 1 = 1, and after the
        // insert the maximum is that 1.
        assertEquals(1, query { bookmarkDao.getMaxOrderInGroup(group.id) })
        val read = query { bookmarkDao.getBookmarkWithLocations(id) }
        assertEquals("b", read.name)
        assertEquals(listOf(51, 1, 54), read.locations.map { it.book })
        // ChapterFilter(5, 2) reads back as "2,5", so the verses come back in ascending order; the
        // two special filters are also tested through check(), not only through their text.
        assertEquals(listOf("2,5", "NULL", ""), read.locations.map { it.filter.toString() })
        assertTrue(read.locations[1].filter.check(7))
        assertFalse(read.locations[2].filter.check(1))

        // Deleting the group must take its bookmarks and their location rows with it, which the
        // next two reads confirm.
        query { bookmarkDao.deleteGroup(group) }
        assertEquals(emptyList<Bookmark>(), query { bookmarkDao.getBookmarksForGroup(group.id) })
        assertEquals(0, query { bookmarkDao.getBookmarkLocations(id) }.size)
    }

    @Test
    fun favoriteKeepsItsSelectionPerChapter() {
        val favorite = Favorite().apply { book = 1; chapter = 3; text = "t"; selection = TextSelection(2, 5, 3, 1) }
        favorite.id = query { favoriteDao.insertFavorite(favorite) }
        // A second favourite in chapter 2 of the same book, so getFavorites(1, 3) must filter by
        // chapter as well as by book.
        query { favoriteDao.insertFavorite(Favorite().apply { book = 1; chapter = 2 }) }
        val read = query { favoriteDao.getFavorites(1, 3) }.single()
        assertEquals("t", read.text)
        assertEquals(listOf(2, 5, 3, 1), read.selection.toIntArray().toList())
        // With arguments, deleteFavorites removes only the given rows (the chapter 2 row
        // survives); with none it empties the table.
        query { favoriteDao.deleteFavorites(read) }
        assertEquals(listOf(2), query { favoriteDao.getFavorites() }.map { it.chapter })
        query { favoriteDao.deleteFavorites() }
        assertEquals(0, query { favoriteDao.getFavorites() }.size)
    }

    @Test
    fun historyDeletesByRecordAndByEntry() {
        // As VersesFragment adds a query: an entry with the same text goes first.
        fun add(record: String) = query { historyDao.deleteHistory(record); History(record).apply { id = historyDao.insertHistory(this) } }
        add("Мф.3:1-2")
        val second = add("Быт 1")
        // Adding the same text again deletes the earlier row first, so only one "Мф.3:1-2" row is
        // left.
        add("Мф.3:1-2")
        assertEquals(listOf("Быт 1", "Мф.3:1-2"), query { historyDao.getHistory() }.map { it.record })
        // The overload taking a History removes that single entry, found by the object returned
        // from add.
        query { historyDao.deleteHistory(second) }
        assertEquals(listOf("Мф.3:1-2"), query { historyDao.getHistory() }.map { it.record })
    }

    @Test
    fun indexerFindsLinesHoldingEverySpell() {
        val data = loadBookIndexer(RuntimeEnvironment.getApplication())
        // Both index tables are filled before any lookup; a test that skips this finds no words.
        query { indexerDao.insertSpells(data.spells); indexerDao.insertCoords(data.coords) }
        // selectSpell gives null for an unknown word, so !! fails the test at once if the index
        // lacks it.
        val god = query { indexerDao.selectSpell("богъ") }!!
        val heaven = query { indexerDao.selectSpell("небо") }!!
        // selectSpellNames takes a LIKE pattern: "бог%" matches by prefix and must include the
        // exact word.
        assertTrue("богъ" in query { indexerDao.selectSpellNames("бог%") })

        // With several ids, searchText returns only lines holding every word; each result lists
        // one span per match, in text order.
        val both = query { indexerDao.searchText(god.id, heaven.id) }
        assertEquals(listOf(LineCode(1, 1, 1)), both.map { it.code })
        assertEquals(listOf(18 until 21, 22 until 26), both[0].spans)
        // Быт.1:4 holds the word twice: one result with both spans.
        val one = query { indexerDao.searchText(god.id) }
        // Fifteen lines hold the word, and a line that holds it twice still counts once.
        assertEquals(15, one.size)
        assertEquals(listOf(7 until 10, 39 until 42), one.single { it.code == LineCode(1, 1, 4) }.spans)
        // A word that only Деян.2 holds
        val pentecost = query { indexerDao.selectSpell("пентикостийнии") }!!
        assertEquals(listOf(LineCode(55, 2, 1)), query { indexerDao.searchText(pentecost.id) }.map { it.code })
    }
}
