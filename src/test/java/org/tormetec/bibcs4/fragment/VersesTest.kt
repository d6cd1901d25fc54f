/*
 * Drives the Verses screen, where references are typed on a keypad of book keys and other keys,
 * and checks the tabs that open and the history stored in historyDao. The type helper finds keys
 * by their visible text across both book rows and the keypad. The first test enters two
 * references, reopens one from the history list, swipes the other away and enters the reopened one
 * again. The second test checks that an unknown book disables the enter key and that a missing
 * chapter ends in the search error.
 */
package org.tormetec.bibcs4.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.shownSet
import org.tormetec.bibcs4.shows
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.swipe
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.waitUntil

@RunWith(RobolectricTestRunner::class)
class VersesTest {

    /** Opens Verses from the drawer and waits for its book keys. */
    private fun MainActivity.openVerses() {
        chooseDrawerItem(R.id.action_verses)
        // The book keys appear only after loading, and the null-safe childCount covers a layout
        // that does not exist yet.
        waitUntil { findViewById<LinearLayout>(R.id.verses_books_new)?.childCount ?: 0 > 0 && findViewById<View>(R.id.verses_input) != null }
        drawFrame()
    }

    /** Types on the keypad: a book key by its short name, the other keys by their text. */
    private fun MainActivity.type(vararg keys: String) {
        val books = listOf(R.id.verses_books_old, R.id.verses_books_new).map { findViewById<ViewGroup>(it) }
        val pad = findViewById<ViewGroup>(R.id.verses_eim_keys)
        for (key in keys) {
            // The key list is rebuilt before each press, so keys whose text changes after a press
            // are found. first throws if no key has that text.
            val all = books.flatMap { b -> (0 until b.childCount).map { b.getChildAt(it) } } + (0 until pad.childCount).map { pad.getChildAt(it) }
            all.filterIsInstance<TextView>().first { it.text.toString() == key }.performClick()
        }
    }

    private fun MainActivity.history(): List<String> = query { historyDao.getHistory().map { it.record } }

    @Test
    fun referenceFromTheKeypadOpensATabAndIsKeptInTheHistory() {
        val activity = startMain().get()
        activity.openVerses()
        activity.type("Мф", "1", ":", "2", "-", "3")
        val input = activity.findViewById<TextView>(R.id.verses_input)
        // The book key inserts the book name followed by a period and a space.
        assertEquals("Мф. 1:2-3", input.text.toString())
        activity.type(activity.getString(R.string.verses_key_find))
        waitUntil { activity.drawFrame(); activity.shownSet() == "Мф. 1:2-3" }
        val set = activity.tabs().getItem(0)
        assertEquals(listOf(51 to 1), set.locations.map { it.book to it.chapter })
        // The verse range 2-3 is stored as the filter "2,3".
        assertEquals("2,3", set.locations[0].filter.toString())
        assertEquals(listOf("Мф. 1:2-3"), activity.history())

        activity.openVerses()
        activity.type("Быт", "1", activity.getString(R.string.verses_key_find))
        waitUntil { activity.drawFrame(); activity.shownSet() == "Быт. 1" }
        // A second reference opens a second tab rather than replacing the first.
        assertEquals(2, activity.tabs().count)
        assertEquals("Быт. 1", activity.tabs().getItem(1).name)
        // The entries are compared as sets because their order is not checked here.
        assertEquals(setOf("Мф. 1:2-3", "Быт. 1"), activity.history().toSet())

        activity.openVerses()
        val list = activity.findViewById<RecyclerView>(R.id.verses_history)
        waitUntil { activity.drawFrame(); list.childCount == 2 }
        // A tap while the list updates, before its next layout, finds no position and does nothing.
        val typed = activity.findViewById<TextView>(R.id.verses_input).text.toString()
        // This leaves the rows without a valid adapter position until the next layout.
        list.adapter!!.notifyDataSetChanged()
        list.getChildAt(0).performClick()
        activity.drawFrame()
        assertEquals(typed, activity.findViewById<TextView>(R.id.verses_input).text.toString())
        // Rows are found by their text, not by position, because the history order is not checked.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        rows.first { it.findViewById<TextView>(R.id.text).text == "Мф. 1:2-3" }.performClick()
        assertEquals("Мф. 1:2-3", activity.findViewById<TextView>(R.id.verses_input).text.toString())
        // A swipe deletes that entry from both the database and the list.
        list.swipe(rows.first { it.findViewById<TextView>(R.id.text).text == "Быт. 1" })
        waitUntil { activity.drawFrame(); activity.history().size == 1 }
        assertEquals(listOf("Мф. 1:2-3"), activity.history())
        assertEquals(1, list.adapter!!.itemCount)
        // the reopened query entered again opens a third tab and stays a single history entry
        activity.type(activity.getString(R.string.verses_key_find))
        waitUntil { activity.drawFrame(); activity.tabs().count == 3 && activity.shownSet() == "Мф. 1:2-3" }
        // Entering a query that is already in the history adds no duplicate entry.
        assertEquals(listOf("Мф. 1:2-3"), activity.history())
    }

    @Test
    fun unknownBookKeepsEnterDisabledAndAMissingChapterShowsTheSearchError() {
        val activity = startMain().get()
        activity.openVerses()
        val input = activity.findViewById<TextView>(R.id.verses_input)
        val enter = activity.findViewById<TextView>(R.id.verses_key_enter)
        // Абв is not a known book, so enter is disabled and shows the error label.
        input.text = "Абв 1"
        assertFalse(enter.isEnabled)
        assertEquals(activity.getString(R.string.verses_key_error), enter.text.toString())
        input.text = ""
        activity.type("Мф", "9")
        // "Мф 9" passes the keypad check and enables enter, and only the search itself reports the
        // chapter as missing.
        assertTrue(enter.isEnabled)
        activity.type(activity.getString(R.string.verses_key_find))
        val error = activity.getString(R.string.reader_error_search)
        waitUntil { activity.drawFrame(); activity.shows(error) }
        assertEquals(1, activity.tabs().count)
        // The failed search leaves a single tab with no locations.
        assertTrue(activity.tabs().getItem(0).isEmpty())
    }
}
