/*
 * Drives the search screen through the on-screen CSim keyboard and checks suggestions, results and
 * the empty state. The first test types a word key by key, picks a suggestion and submits it, then
 * opens one result and checks the tab that opens. The second test submits a word the index lacks.
 * Keys are pressed by their view ids, so the tests follow the keyboard's ids rather than typed
 * characters.
 */
package org.tormetec.bibcs4.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.adapter.SearchResultAdapter
import org.tormetec.bibcs4.adapter.SearchSuggestionsAdapter
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.shownSet
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.waitUntil
import org.tormetec.csim.CSimEditText

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun MainActivity.openSearch(): CSimEditText {
        chooseDrawerItem(R.id.action_search)
        // The input view exists only once the search layout is in place, hence the wait.
        waitUntil { findViewById<View>(R.id.search_input) != null }
        drawFrame()
        return findViewById(R.id.search_input)
    }

    /** Presses keys of the CSim keyboard by their ids. */
    private fun MainActivity.press(vararg keys: Int) = keys.forEach { findViewById<View>(it).performClick() }

    private fun MainActivity.results() = findViewById<RecyclerView>(R.id.search_list)

    @Test
    fun wordTypedOnTheKeyboardFindsVersesAndOpensOne() {
        val activity = startMain().get()
        val input = activity.openSearch()
        // "БGъ": caps for Б, then г + title makes the ligature G
        activity.press(R.id.csim_switch_caps, R.id.csim_buki, R.id.csim_switch_caps, R.id.csim_glagol, R.id.csim_title)
        assertEquals("БG", input.text.toString())
        val suggestions = input.adapter as SearchSuggestionsAdapter
        waitUntil { suggestions.count > 0 }
        val words = (0 until suggestions.count).map { suggestions.getItem(it)!! }
        // Every suggestion starts with the lower-case "бог", and the full list is the failure
        // message.
        assertTrue(words.toString(), words.all { it.startsWith("бог") })
        val god = words.indexOf("богъ")
        // Clicking a suggestion row replaces the typed text with that word.
        suggestions.getView(god, null, activity.results()).performClick()
        assertEquals("богъ", input.text.toString())
        activity.press(R.id.csim_command_submit)
        val list = activity.results()
        waitUntil { list.adapter!!.itemCount > 0 }
        val adapter = list.adapter as SearchResultAdapter
        // The test data yields 15 matching verses for богъ.
        assertEquals(15, adapter.itemCount)
        val john = (0 until adapter.itemCount).first { adapter.items[it].coords == "Ин.1:1" }
        val result = adapter.items[john]
        assertTrue(result.text, result.text.startsWith("Въ начале бе Слово"))
        // Each span is an IntRange into the result text, and the single highlighted piece is the
        // verse's own spelling "БGъ", not the typed "богъ".
        assertEquals(listOf("БGъ"), result.spans.map { result.text.substring(it) })
        list.scrollToPosition(john)
        // A view holder exists only once its row is laid out, so frames are drawn while waiting.
        waitUntil { activity.drawFrame(); list.findViewHolderForAdapterPosition(john) != null }
        list.findViewHolderForAdapterPosition(john)!!.itemView.performClick()
        val tabs = activity.tabs()
        waitUntil { activity.drawFrame(); activity.shownSet() == "Ин.1:1" }
        // The opened tab covers book 54, chapter 1, filtered to verse 1 only.
        assertEquals(listOf(54 to 1), tabs.getItem(0).locations.map { it.book to it.chapter })
        assertEquals("1", tabs.getItem(0).locations[0].filter.toString())
    }

    @Test
    fun wordMissingFromTheIndexShowsTheEmptyState() {
        val activity = startMain().get()
        activity.openSearch()
        // This word is expected to be missing from the index, so loading ends with the empty view
        // shown and no results.
        activity.press(R.id.csim_zhivete, R.id.csim_zhivete, R.id.csim_command_submit)
        waitUntil { activity.findViewById<View>(R.id.search_progress).visibility == View.GONE && activity.findViewById<View>(R.id.search_empty).visibility == View.VISIBLE }
        assertEquals(0, activity.results().adapter!!.itemCount)
    }
}
