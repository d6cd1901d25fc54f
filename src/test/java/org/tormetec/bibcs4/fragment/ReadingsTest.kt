/*
 * Exercises the readings screen opened from the drawer, against the two plans the database starts
 * with, Евангелие and Апостол. The helpers work on the row views in ReadingsFragment.readings:
 * they read the name and day labels, click a row's buttons, pick from its popup menu and fill the
 * name dialog. Each test acts through those rows and then checks both what the rows show and what
 * readingsDao stores. Some tests restart the activity to prove that changes persist. Stored plan
 * sequences are compared as text made of [book,chapter,day] entries.
 */
package org.tormetec.bibcs4.fragment

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.latestDialog
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.ReadingsPlan
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.shows
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.tap
import org.tormetec.bibcs4.waitForPage
import org.tormetec.bibcs4.waitUntil
import org.tormetec.bibcs4.widget.ReadingsView

@RunWith(RobolectricTestRunner::class)
class ReadingsTest {

    /** Drawer → Readings; waits until [count] plan rows are loaded and drawn. */
    private fun MainActivity.openReadings(count: Int = 2): ReadingsFragment {
        chooseDrawerItem(R.id.action_readings)
        val fragment = supportFragmentManager.findFragmentByTag("readings") as ReadingsFragment
        // The wait is on the bound rows, not the database, because the helpers below read the row
        // views. count defaults to 2, the number of plans at start, and is 1 after a deletion.
        waitUntil { fragment.readings.size == count }
        drawFrame()
        return fragment
    }

    /**
     * Reads plans straight from the database, so assertions check what was stored, not what is
     * shown.
     */
    private fun MainActivity.plans(): List<ReadingsPlan> = query { readingsDao.getPlans() }

    /**
     * The LocationSet of the first tab, where a plan's day is opened.
     */
    private fun MainActivity.tab(): LocationSet = tabs().getItem(0)

    /**
     * Formats locations as book:chapter, so chapter 1 of book 51 becomes "51:1".
     */
    private fun LocationSet.chapters() = locations.map { "${it.book}:${it.chapter}" }

    /** The day shown under each plan's name, e.g. "(Мф. 1)". */
    private fun ReadingsFragment.days() =
        readings.map { it.itemView.findViewById<TextView>(R.id.readings_plan_coords).text.toString() }

    private fun ReadingsFragment.names() =
        readings.map { it.itemView.findViewById<TextView>(R.id.readings_plan_name).text.toString() }

    /**
     * plan is the row index, not the plan's ord, and id is the view to click inside that row.
     */
    private fun ReadingsFragment.click(plan: Int, id: Int) =
        readings[plan].itemView.findViewById<View>(id).performClick()

    /** Chooses an item of a plan's "more" menu. */
    private fun ReadingsFragment.menu(plan: Int, id: Int) {
        click(plan, R.id.readings_plan_more)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is not clicked through its views. Its listener is called directly with the
        // chosen item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        waitUntil { true }
    }

    /**
     * Fills the name field of the newest dialog and confirms it, for both adding and renaming.
     */
    private fun enterName(name: String) = latestDialog().run {
        findViewById<EditText>(R.id.readings_plan_name)!!.setText(name)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Taps the lower strip of a plan's chart in edit mode: the current day takes one more chapter. */
    private fun ReadingsFragment.tapMoreChapters(plan: Int) {
        val chart = readings[plan].itemView.findViewById<ReadingsView>(R.id.readings_plan_sequence)
        // The tap at mid-width, 5 px above the bottom edge, lands in the chart's lower strip.
        val x = chart.width / 2f
        val y = chart.height - 5f
        chart.tap(x, y)
        activity!!.drawFrame()
    }

    @Test
    fun readingAPlanOpensItsDayInATabAndTheDayStaysAdvancedAfterARestart() {
        val controller = startMain()
        val activity = controller.get()
        val fragment = activity.openReadings()
        assertEquals(listOf("Евангелие", "Апостол"), fragment.names())
        // Апостол's day holds two chapters, so they are shown joined by a comma.
        assertEquals(listOf("(Мф. 1)", "(Деян. 1, 2)"), fragment.days())
        assertEquals(View.VISIBLE, fragment.readings[0].itemView.findViewById<View>(R.id.readings_plan_read).visibility)

        fragment.click(0, R.id.readings_plan_read)
        // Reading a plan opens only that plan's current day, which is chapter 1 of book 51.
        assertEquals(listOf("51:1"), activity.tab().chapters())
        assertTrue(activity.tab().name.startsWith("Евангелие "))
        // Only the plan that was read advances. The stored day is awaited rather than checked at
        // once.
        waitUntil { activity.plans()[0].currentDay == 1 }
        assertEquals(0, activity.plans()[1].currentDay)

        // A restart: the activity ends, the database is reopened from its file.
        controller.pause().stop().destroy()
        val again = startMain().get()
        // After the restart, only Евангелие has moved on, to Мф. 2, and Апостол still shows its
        // first day.
        assertEquals(listOf("(Мф. 2)", "(Деян. 1, 2)"), again.openReadings().days())
    }

    @Test
    fun readAllOpensEveryPlansDayInOneTabAndAdvancesEveryPlan() {
        val activity = startMain().get()
        activity.openReadings()
        val readAll = activity.findViewById<View>(R.id.readings_read_all)
        assertEquals(View.VISIBLE, readAll.visibility)
        readAll.performClick()
        // Read all puts every plan's day into one tab in plan order: 51:1 from the first plan,
        // then 55:1 and 55:2 from the second.
        assertEquals(listOf("51:1", "55:1", "55:2"), activity.tab().chapters())
        // Every chapter of the day is in the sample: the last page loads with no error.
        activity.findViewById<ViewPager>(R.id.main_reader_pages).currentItem = 2
        // Page index 2 is the third location, 55:2.
        activity.waitForPage()
        assertFalse(activity.shows(activity.getString(R.string.reader_error_page)))
        // Every plan has advanced by exactly one day.
        waitUntil { activity.plans().map { it.currentDay } == listOf(1, 1) }
        // Деян. 3, 4 follows 1, 2 because the second plan reads two chapters a day.
        assertEquals(listOf("(Мф. 2)", "(Деян. 3, 4)"), activity.openReadings().days())
    }

    @Test
    fun nextAndPreviousMoveEveryChartRoundItsEndsAndSaveNothing() {
        val activity = startMain().get()
        val fragment = activity.openReadings()
        shadowOf(activity).clickMenuItem(R.id.action_previous)
        activity.drawFrame()
        // Before the first day comes the last one of each seeded plan.
        assertEquals(listOf("(Ин. 21)", "(Откр. 22)"), fragment.days())
        // Going back from the last day, one Next wraps to day 0 and a second Next reaches day 1,
        // which is Мф. 2 and Деян. 3, 4.
        shadowOf(activity).clickMenuItem(R.id.action_next)
        activity.drawFrame()
        shadowOf(activity).clickMenuItem(R.id.action_next)
        activity.drawFrame()
        assertEquals(listOf("(Мф. 2)", "(Деян. 3, 4)"), fragment.days())
        // Browsing only changes the displayed day, and currentDay in the database stays 0.
        assertEquals(listOf(0, 0), activity.plans().map { it.currentDay })
    }

    @Test
    fun addingAPlanTakesItsNameThenItsBooksSplitIntoDays() {
        val activity = startMain().get()
        val fragment = activity.openReadings()
        activity.findViewById<View>(R.id.readings_add).performClick()
        enterName("Мой план")
        // The new plan's row comes first, then its book dialog opens.
        waitUntil { fragment.readings.size == 3 && ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.add_readings_sequence_books) != null }
        val dialog = latestDialog()
        val books = dialog.findViewById<RecyclerView>(R.id.add_readings_sequence_books)!!
        // The dialog must list 77 books, and childCount > 2 ensures the third row is laid out
        // before it is clicked.
        waitUntil { books.adapter!!.itemCount == 77 && books.childCount > 2 }
        books.getChildAt(0).performClick() // Быт, 3 chapters
        books.getChildAt(2).performClick() // the third book, 1 chapter
        dialog.findViewById<View>(R.id.add_readings_sequence_split_right)!!.performClick() // 2 chapters a day
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The plan row appears before its books are saved, so the wait also requires a non-empty
        // sequence.
        waitUntil { activity.plans().size == 3 && !activity.plans()[2].sequence.isEmpty() }
        // At two chapters a day, Быт 1 and 2 form day 0, and Быт 3 shares day 1 with the only
        // chapter of book 3.
        val plan = activity.plans()[2]
        assertEquals("Мой план", plan.name)
        // ord 3 places the new plan after the two existing ones.
        assertEquals(3, plan.ord)
        // Days run on across the book boundary.
        assertEquals("([1,1,0];[1,2,0];[1,3,1];[3,1,1])", plan.sequence.toString())
        activity.drawFrame()
        // The new row shows day 0 as "(Быт. 1, 2)".
        assertEquals("(Быт. 1, 2)", fragment.days()[2])
    }

    @Test
    fun renameMoveAndDeleteAreKeptAfterARestart() {
        val controller = startMain()
        val activity = controller.get()
        val fragment = activity.openReadings()
        fragment.menu(0, R.id.action_rename)
        enterName("Евангелие дня")
        // Moving the renamed first plan down swaps the two rows, both on screen and in the
        // database.
        fragment.menu(0, R.id.action_move_down)
        assertEquals(listOf("Апостол", "Евангелие дня"), fragment.names())
        waitUntil { activity.plans().map { it.name } == listOf("Апостол", "Евангелие дня") }
        // After the move, row 0 is Апостол, so Апостол is the plan removed, confirmed through the
        // dialog.
        fragment.menu(0, R.id.action_remove)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.plans().size == 1 }

        controller.pause().stop().destroy()
        // openReadings(1) is used because only one plan remains after the restart.
        assertEquals(listOf("Евангелие дня"), startMain().get().openReadings(1).names())
    }

    @Test
    fun editingAChartIsSavedOnAcceptAndDroppedOnCancel() {
        val activity = startMain().get()
        val fragment = activity.openReadings()
        // The stored text is kept to prove that Cancel leaves the sequence unchanged.
        val seeded = activity.plans()[1].sequence.toString()
        fragment.menu(1, R.id.action_edit)
        activity.drawFrame()
        // In deletion mode (the icon right of the add icon) a tap left of the first day deletes nothing.
        val chart = fragment.readings[1].itemView.findViewById<ReadingsView>(R.id.readings_plan_sequence)
        // block is 40 dp in pixels (dp × densityDpi / 160), the unit for the chart taps below.
        val block = 40 * chart.resources.displayMetrics.densityDpi / 160f
        // A tap 1.7 blocks along the top row toggles deletion mode, and the same tap later turns
        // it off again.
        chart.tap(block * 1.7f, block / 2)
        activity.drawFrame()
        chart.tap((chart.width - block) / 2 - block / 2, block * 1.5f)
        activity.drawFrame()
        assertEquals("(Деян. 1, 2)", fragment.days()[1])
        chart.tap(block * 1.7f, block / 2)
        activity.drawFrame()
        // Outside deletion mode, the lower-strip tap adds one chapter to the current day, so Деян.
        // 1, 2 becomes 1 - 3.
        fragment.tapMoreChapters(1)
        assertEquals("(Деян. 1 - 3)", fragment.days()[1])
        fragment.click(1, R.id.readings_plan_cancel)
        // Cancel restores the displayed day.
        waitUntil { fragment.days()[1] == "(Деян. 1, 2)" }
        assertEquals(seeded, activity.plans()[1].sequence.toString())

        fragment.menu(1, R.id.action_edit)
        fragment.tapMoreChapters(1)
        fragment.click(1, R.id.readings_plan_accept)
        // Only a prefix is checked: day 0 now holds 55:1–3, and the later chapters shift on, so
        // day 1 holds 55:4–5 and day 2 starts at 55:6.
        waitUntil { activity.plans()[1].sequence.toString().startsWith("([55,1,0];[55,2,0];[55,3,0];[55,4,1];[55,5,1];[55,6,2];") }
    }
}
