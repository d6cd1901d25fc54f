/*
 * Drives bookmark flows through MainActivity under Robolectric, from the verses keyboard through
 * the add, move and delete dialogs, then checks the rows the bookmark DAO holds. The private
 * helpers build on each other: openVerses gives the reader a set to bookmark, addBookmark uses
 * openAddDialog and waits until its confirmation has gone, and openBookmarks waits for the list to
 * settle before a test taps its rows. Loads and dialogs finish after a click returns, so each step
 * either moves the main looper's clock with idleFor or polls with waitUntil.
 */
package org.tormetec.bibcs4.fragment

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.RealSpinnerSelection
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.adapter.ReaderLimitedPagerAdapter
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.shownSet
import org.tormetec.bibcs4.shows
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.waitUntil
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {

    // Robolectric's stand-in for Spinner.setSelection calls the listener at once, and the real
    // spinner calls it again on layout: a new tab would be refreshed twice, which a device never does.
    @get:Rule
    val realSpinnerSelection = RealSpinnerSelection()

    /** Enters [query] on the verses keyboard, as a user does, and waits for its verse set to open. */
    private fun MainActivity.openVerses(query: String) {
        chooseDrawerItem(R.id.action_verses)
        findViewById<EditText>(R.id.verses_input).setText(query)
        findViewById<View>(R.id.verses_key_enter).performClick()
        // Moves the main looper's clock ahead so that work posted with a delay after the enter key
        // gets to run before the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { shownSet() == query }
        // A frame is drawn so the reader's pages exist before tests look up pager fragments.
        drawFrame()
    }

    /** Opens the add-bookmark dialog from the menu and waits until its groups are loaded. */
    private fun MainActivity.openAddDialog(): AlertDialog {
        shadowOf(this).clickMenuItem(R.id.action_add_bookmark)
        // The dialog fragment is added after the menu click returns, so the lookup below needs
        // this wait to find it.
        waitUntil { supportFragmentManager.findFragmentByTag("DIALOG_ADD_BOOKMARK") != null }
        val dialog = (supportFragmentManager.findFragmentByTag("DIALOG_ADD_BOOKMARK") as AddBookmarkDialog).dialog as AlertDialog
        // The groups spinner gets its adapter only once the groups have loaded; setting a
        // selection earlier would find no adapter.
        waitUntil { dialog.findViewById<Spinner>(R.id.bookmark_groups)!!.adapter != null }
        return dialog
    }

    /** Adds a bookmark named [name]; [group] is the spinner position (the last one is a new group). */
    private fun MainActivity.addBookmark(name: String, group: Int = 0) {
        val dialog = openAddDialog()
        dialog.findViewById<EditText>(R.id.bookmark_name)!!.setText(name)
        // With no group stored the spinner's only entry, position 0, is the new-group entry; with
        // one group stored, position 1 is.
        dialog.findViewById<Spinner>(R.id.bookmark_groups)!!.setSelection(group)
        waitUntil { true }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        // Lets the save and the snackbar's posted work run, so the confirmation text can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { shows(getString(R.string.bookmark_added)) }
        // The confirmation goes away before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { findViewById<View>(R.id.snackbar_text) == null }
    }

    /** Opens Bookmarks from the drawer and waits until the selected group shows [count] bookmarks. */
    private fun MainActivity.openBookmarks(count: Int): RecyclerView {
        chooseDrawerItem(R.id.action_bookmarks)
        val list = findViewById<RecyclerView>(R.id.bookmarks_list)
        // The count alone can match too early, for example 0 while the list is still loading, so
        // the progress view must also be gone.
        waitUntil { list.adapter!!.itemCount == count && findViewById<View>(R.id.bookmarks_progress).visibility == View.GONE }
        drawFrame()
        return list
    }

    @Test
    fun addedBookmarkReopensItsVerseSetOnTheSamePage() {
        val activity = startMain().get()
        activity.openVerses("Мф. 1:1-2; Мк. 1:4-5")
        val pager = activity.findViewById<ViewPager>(R.id.main_reader_pages)
        // The second page is chosen so the test shows that the bookmark records the current page,
        // not the first.
        pager.currentItem = 1
        activity.drawFrame()
        // Taken before bookmarking, this is the position the stored row and the reopened tab must
        // both carry.
        val ratio = (pager.adapter as ReaderLimitedPagerAdapter).getFragment(1)!!.currentScrollRatio
        // The first bookmark goes to a new group, the only entry at first.
        activity.addBookmark("Начало")

        val group = query { bookmarkDao.getGroups() }.single()
        // The first group made from the new-group entry gets the default name with the suffix "
        // 1".
        assertEquals(activity.getString(R.string.bookmark_group_default) + " 1", group.name)
        val stored = query { bookmarkDao.getBookmarksForGroup(group.id) }.single()
        assertEquals(listOf("Начало", 1, ratio), listOf(stored.name, stored.chapter, stored.scrollRatio))
        // Each part of the query becomes its own location with its own filter: "Мф. 1:1-2" gives
        // book 51 with "1,2", and "Мк. 1:4-5" gives book 52 with "4,5".
        assertEquals(listOf(51 to "1,2", 52 to "4,5"),
                query { bookmarkDao.getBookmarkLocations(stored.id) }.map { it.book to it.filter.toString() })

        activity.openBookmarks(1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val tabs = activity.tabs()
        // Opening the bookmark adds a tab rather than replacing the one that is open, hence two.
        waitUntil { tabs.count == 2 }
        activity.drawFrame()
        // The bookmark opens as a new tab on the page it was taken from, with that page's position.
        assertEquals("Начало", (pager.adapter as ReaderLimitedPagerAdapter).title)
        assertEquals(1, pager.currentItem)
        assertEquals(ratio, (pager.adapter as ReaderLimitedPagerAdapter).getFragment(1)!!.arguments!!.getFloat("scrollRatio"))
        // The bookmarks screen is hidden once the bookmark has opened in the reader.
        assertFalse(activity.supportFragmentManager.findFragmentByTag("bookmark")!!.isVisible)
    }

    @Test
    fun bookmarkMovesToTheEndOfAnotherGroup() {
        val activity = startMain().get()
        activity.openVerses("Мк. 1")
        activity.addBookmark("Первая")
        activity.openBookmarks(1)
        // The list is opened and left with Back, so it stays alive but hidden while the second
        // group is added.
        activity.onBackPressed()
        // With one group stored, position 1 is the new-group entry, so the bookmark lands in a
        // second group.
        activity.addBookmark("Вторая", 1)
        val (first, second) = query { bookmarkDao.getGroups() }
        assertEquals(activity.getString(R.string.bookmark_group_default) + " 2", second.name)

        // The first group is selected and holds only "Первая".
        val list = activity.openBookmarks(1)
        val move = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.bookmarks_item_move) }
        // The hidden list heard of the new group: with two groups a bookmark can be moved.
        assertEquals(View.VISIBLE, move().visibility)
        // Taps while the list updates, before its next layout, find no position and do nothing.
        val stale = move()
        val tabs = activity.tabs().count
        // Until the next layout the adapter knows no positions, so the row's clicks below must be
        // ignored.
        list.adapter!!.notifyDataSetChanged()
        stale.performClick()
        (stale.parent as View).performClick()
        activity.drawFrame()
        // No tab was opened by either stale click.
        assertEquals(tabs, activity.tabs().count)
        move().performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("DIALOG_MOVE_BOOKMARK") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("DIALOG_MOVE_BOOKMARK") as MoveBookmarkDialogFragment).dialog!!
        val groups = dialog.findViewById<RecyclerView>(R.id.move_bookmark_list)
        // The move dialog lists every group except the one the bookmark is in, so one row appears.
        waitUntil { groups.adapter!!.itemCount == 1 }
        activity.drawFrame()
        // Only the other group is offered.
        val row = groups.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(second.name, row.findViewById<TextView>(R.id.bookmarks_group_name).text.toString())
        // The same stale-position rule holds in the dialog: the click is ignored and the dialog
        // stays open.
        groups.adapter!!.notifyDataSetChanged()
        row.performClick()
        activity.drawFrame()
        assertTrue(dialog.isShowing)
        groups.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Moving takes the bookmark out of the selected group, which empties the list.
        waitUntil { list.adapter!!.itemCount == 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.shows(activity.getString(R.string.bookmarks_move_success)))

        assertTrue(query { bookmarkDao.getBookmarksForGroup(first.id) }.isEmpty())
        // The moved bookmark gets ord 2, one past "Вторая"'s 1, so it goes to the end of its new
        // group.
        assertEquals(listOf("Вторая" to 1, "Первая" to 2), query { bookmarkDao.getBookmarksForGroup(second.id) }.map { it.name to it.ord })
    }

    @Test
    fun deletingAGroupDeletesItsBookmarksAndTheirLocations() {
        val activity = startMain().get()
        activity.openVerses("Мф. 1:1-2; Мк. 1:4-5")
        activity.addBookmark("Начало")
        val group = query { bookmarkDao.getGroups() }.single()
        val bookmark = query { bookmarkDao.getBookmarksForGroup(group.id) }.single()

        activity.openBookmarks(1)
        // Deleting asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        activity.findViewById<View>(R.id.bookmarks_group_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.findViewById<View>(R.id.bookmarks_empty).visibility == View.VISIBLE }

        assertTrue(query { bookmarkDao.getGroups() }.isEmpty())
        assertTrue(query { bookmarkDao.getBookmarksForGroup(group.id) }.isEmpty())
        // No location rows are left for the deleted bookmark either.
        assertTrue(query { bookmarkDao.getBookmarkLocations(bookmark.id) }.isEmpty())
    }

    @Test
    fun addDialogRefusesAnEmptyBookmarkOrGroupName() {
        val activity = startMain().get()
        activity.openVerses("Мк. 1")
        val dialog = activity.openAddDialog()
        val name = dialog.findViewById<EditText>(R.id.bookmark_name)!!
        // The name starts as the set's title.
        assertEquals("Мк. 1", name.text.toString())
        name.setText("")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        // An empty name keeps the dialog open and sets the error on the name field.
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.bookmark_name_empty),
                dialog.findViewById<TextInputLayout>(R.id.bookmark_name_input)!!.error)

        name.setText("Марк")
        // With no groups stored, the new-group name field is the one checked next.
        dialog.findViewById<EditText>(R.id.bookmark_group_name)!!.setText("")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertTrue(dialog.isShowing)
        // Once the name is filled its error is cleared, and only the group error remains.
        assertNull(dialog.findViewById<TextInputLayout>(R.id.bookmark_name_input)!!.error)
        assertEquals(activity.getString(R.string.bookmark_group_name_empty),
                dialog.findViewById<TextInputLayout>(R.id.bookmark_group_name_input)!!.error)
        // Neither refused attempt stored a group.
        assertTrue(query { bookmarkDao.getGroups() }.isEmpty())
    }
}
