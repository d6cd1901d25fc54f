/*
 * Robolectric tests that drive MainActivity the way a user does: opening chapters from the
 * contents, swiping pages, removing and switching tabs, changing the Russian-text and night
 * options, pressing Back and selecting text. Each test begins with startMain, which drops the
 * earlier database so the app starts with one blank tab. The restart test then builds a second
 * activity without that step, so the saved tabs are read back. Gestures go through touch and drag,
 * and waitForPage after each step lets the current page finish laying out its text before anything
 * is asserted.
 */
package org.tormetec.bibcs4.activity

import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.RealSpinnerSelection
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.chooseMenuItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.longPress
import org.tormetec.bibcs4.openChapter
import org.tormetec.bibcs4.pageView
import org.tormetec.bibcs4.pressBack
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.tap
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.waitForPage
import org.tormetec.bibcs4.waitUntil
import org.tormetec.bibcs4.widget.LockableTabLayout
import org.tormetec.bibcs4.widget.LockableViewPager
import org.tormetec.bibcs4.widget.ReaderPageView
import java.time.Duration

/** Reading jobs through MainActivity: contents, paging, tabs, the reader menu and text selection. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {

    // Robolectric's spinner fires onItemSelected at once on every setSelection, even for the position already selected;
    // the tab logic (its FORCE and PREVENT modes) is written for the real spinner, which reports a change once, after layout.
    @get:Rule
    val realSpinner = RealSpinnerSelection()

    private val MainActivity.pager get() = findViewById<LockableViewPager>(R.id.main_reader_pages)
    private val MainActivity.spinner get() = findViewById<AppCompatSpinner>(R.id.main_tabs)
    /**
     * Tab names in spinner order, read anew from the ReaderTabAdapter on each access.
     */
    private val MainActivity.tabNames get() = tabs().let { a -> (0 until a.count).map { a.getItem(it).name } }

    /**
     * Returns the text of the selected reader header. The !! throws when no tab is selected, since
     * getTabAt(-1) gives null.
     */
    private fun MainActivity.headerTitle() = findViewById<TabLayout>(R.id.main_reader_headers).let { it.getTabAt(it.selectedTabPosition)!!.text.toString() }

    /**
     * Converts view-local (x, y) into window coordinates and dispatches from the root view, so
     * parents such as the pager and the drawer can intercept as with a real finger. All events of
     * one gesture share downTime, and each event is recycled after dispatch.
     */
    private fun View.touch(action: Int, x: Float, y: Float, downTime: Long) {
        val loc = IntArray(2).also { getLocationInWindow(it) }
        val ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, loc[0] + x, loc[1] + y, 0)
        rootView.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /** Moves a finger over [view] from (x0, y0) to (x1, y1) in ten steps. */
    private fun MainActivity.drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val down = SystemClock.uptimeMillis()
        view.touch(MotionEvent.ACTION_DOWN, x0, y0, down)
        for (i in 1..10) {
            // Advancing the clock 20 ms between moves gives the gesture a real duration and a
            // finite speed. Example: a drag from x 850 to x 150 sends moves at 780, 710 and so on
            // down to 150.
            shadowOf(mainLooper).idleFor(Duration.ofMillis(20))
            view.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down)
        }
        view.touch(MotionEvent.ACTION_UP, x1, y1, down)
        // Three frames let flings and settling pages advance, since they move on draw passes.
        repeat(3) { drawFrame() }
    }

    private fun MainActivity.swipe(toNext: Boolean) {
        // A drag from right to left across the middle (85% to 15% of the width) turns to the next
        // page; the reverse turns to the previous one.
        val (a, b) = if (toNext) 0.85f to 0.15f else 0.15f to 0.85f
        drag(pager, a * pager.width, pager.height / 2f, b * pager.width, pager.height / 2f)
        waitForPage()
    }

    @Test
    fun contentsOpensTheChosenChapterInTheBlankTabThenInANewTab() {
        val activity = startMain().get()
        // The first chapter fills the blank tab instead of adding one, and for chapter 2 the
        // pager's current item is expected to be 2.
        activity.openChapter(0, "Бытие", 2)
        assertEquals(listOf("Быт.2"), activity.tabNames)
        assertEquals("Быт.2", (activity.spinner.selectedView as TextView).text)
        assertEquals("Быт.2", activity.headerTitle())
        assertEquals(2, activity.pager.currentItem)
        // A second chapter opens in a new tab, and that tab becomes the selected one.
        activity.openChapter(1, "От Марка святое благовествование", 1)
        assertEquals(listOf("Быт.2", "Мк.1"), activity.tabNames)
        assertEquals("Мк.1", (activity.spinner.selectedView as TextView).text)
        assertEquals("Мк.1", activity.headerTitle())
    }

    @Test
    fun pagingCrossesBookEdgesAndWrapsBetweenTheLastAndTheFirstBook() {
        val activity = startMain().get()
        activity.openChapter(1, "Откровение Иоанна Богослова", 2)
        // Paging past the last chapter of the last book wraps to Быт.1, and the single tab is
        // renamed in place rather than a tab being added.
        activity.swipe(toNext = true)
        assertEquals(listOf("Быт.1"), activity.tabNames)
        assertEquals("Быт.1", activity.headerTitle())
        assertEquals("Быт.1", (activity.spinner.selectedView as TextView).text)
        activity.swipe(toNext = true)
        assertEquals(listOf("Быт.2"), activity.tabNames)
        // Two steps back go from Быт.2 to Быт.1, then across the wrap to Откр.2.
        activity.swipe(toNext = false)
        activity.swipe(toNext = false)
        assertEquals(listOf("Откр.2"), activity.tabNames)
        assertEquals("Откр.2", activity.headerTitle())
        activity.swipe(toNext = false)
        assertEquals(listOf("Откр.1"), activity.tabNames)
    }

    /** Checks that the tabs are Быт.1 and Ин.1 with Ин.1 shown, then selects Быт.1 and checks that it is shown. */
    private fun MainActivity.showsBothTabsThenSelectsTheFirst() {
        assertEquals(listOf("Быт.1", "Ин.1"), tabNames)
        assertEquals("Ин.1", headerTitle())
        spinner.setSelection(0)
        waitForPage()
        assertEquals("Быт.1", headerTitle())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tabsTheSelectedTabAndTheScrollPositionComeBackAfterARestart() {
        val controller = startMain()
        val activity = controller.get()
        activity.openChapter(0, "Бытие", 1)
        activity.openChapter(1, "От Марка святое благовествование", 1)
        activity.openChapter(1, "От Иоанна святое благовествование", 1)
        // A drop-down view for position 1 (Мк.1) is built on its own and its remove button
        // clicked, so the spinner's popup never has to open.
        activity.tabs().getDropDownView(1, null, activity.spinner)
                .findViewById<View>(R.id.reader_tab_remove).performClick()
        activity.waitForPage()
        activity.showsBothTabsThenSelectsTheFirst()
        // Volume Down scrolls the page. The ratio must then be above zero so that a restored
        // scroll can be told apart from a fresh page.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        repeat(3) { activity.drawFrame() }
        val ratio = activity.pageView.getScrollRatio()
        assertTrue(ratio > 0f)
        // Ин.1 is left selected before the stop, so the restarted activity must restore it as the
        // shown tab.
        activity.spinner.setSelection(1)
        activity.waitForPage()
        controller.pause().stop().destroy()

        // The activity is built directly rather than through startMain, which would drop the
        // database singleton and with it the saved tabs.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { again.spinner.adapter.count > 0 }
        again.waitForPage()
        again.showsBothTabsThenSelectsTheFirst()
        // Быт.1 must come back at the scroll it was left at, within 0.01 of the ratio.
        assertEquals(ratio, again.pageView.getScrollRatio(), 0.01f)
    }

    /** Counts the probed points of the page that hit CS and Russian letters. */
    private fun ReaderPageView.hits(): Pair<Int, Int> {
        var cs = 0
        var ru = 0
        // Samples every sixth pixel in both directions, so the counts compare layouts rather than
        // measure exact areas.
        for (x in 0 until width step 6) for (y in 0 until height step 6) {
            if (getCsItemAt(x.toFloat(), y.toFloat(), ReaderPageView.IFMode.PLAIN) != null) cs++
            if (getRuItemAt(x.toFloat(), y.toFloat(), ReaderPageView.IFMode.PLAIN) != null) ru++
        }
        return cs to ru
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun russianTextIsOffBesideOrInsteadAsTheMenuChooses() {
        val activity = startMain().get()
        activity.openChapter(0, "Бытие", 1)
        val menu = activity.findViewById<Toolbar>(R.id.main_toolbar).menu
        val (csBeside, ruBeside) = activity.pageView.hits()
        assertTrue(csBeside > 0 && ruBeside > 0)
        assertTrue(menu.findItem(R.id.action_russian_parallel).isChecked)
        activity.chooseMenuItem(R.id.action_russian_disabled)
        activity.waitForPage()
        val (csOff, ruOff) = activity.pageView.hits()
        // With Russian off, the CS hit count must rise above the side-by-side count and no point
        // may hit Russian. With Russian instead, the reverse holds.
        assertTrue(csOff > csBeside)
        assertEquals(0, ruOff)
        assertTrue(menu.findItem(R.id.action_russian_disabled).isChecked)
        activity.chooseMenuItem(R.id.action_russian_instead)
        activity.waitForPage()
        val (csInstead, ruInstead) = activity.pageView.hits()
        assertEquals(0, csInstead)
        assertTrue(ruInstead > ruBeside)
        assertTrue(menu.findItem(R.id.action_russian_instead).isChecked)
        assertEquals("Быт.1", activity.headerTitle())
    }

    @Test
    fun nightModeRestartsTheActivityInTheDarkTheme() {
        val controller = startMain()
        val activity = controller.get()
        activity.openChapter(0, "Бытие", 1)
        // Night mode finishes the activity, and the intent it started is replayed into a new
        // activity to check the dark theme.
        activity.chooseMenuItem(R.id.action_night)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        val night = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        night.waitForPage()
        val primary = TypedValue().also { night.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }
        // Both the theme's colorPrimary and the page background must resolve to the night colors.
        assertEquals(ContextCompat.getColor(night, R.color.dark_primary), primary.data)
        assertEquals(ContextCompat.getColor(night, R.color.set_color_night_back_default), (night.pageView.background as ColorDrawable).color)
        val menu = night.findViewById<Toolbar>(R.id.main_toolbar).menu
        assertTrue(menu.findItem(R.id.action_day).isVisible)
        assertFalse(menu.findItem(R.id.action_night).isVisible)
        // Switching back to day finishes the activity again and stores day mode in OptionsManager.
        night.chooseMenuItem(R.id.action_day)
        assertTrue(night.isFinishing)
        assertTrue(OptionsManager.isDay(night))
    }

    @Test
    fun backClosesTheDrawerThenThePageModeThenFullScreenThenThePanelThenExits() {
        val activity = startMain().get()
        activity.openChapter(0, "Бытие", 1)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Turns on dictionary page mode plus full screen, which also hides the tab spinner and
        // locks the drawer closed. Each Back below undoes one layer.
        activity.chooseMenuItem(R.id.action_lookup_dictionary)
        activity.chooseMenuItem(R.id.action_full_screen)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(View.GONE, activity.spinner.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        // The first Back leaves dictionary mode but keeps full screen.
        activity.pressBack()
        assertFalse(activity.pageView.isDictMode)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // The second Back leaves full screen and shows the spinner again.
        activity.pressBack()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
        assertEquals(View.VISIBLE, activity.spinner.visibility)
        activity.chooseDrawerItem(R.id.action_contents)
        drawer.openDrawer(GravityCompat.START)
        repeat(2) { activity.drawFrame() }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // With the contents panel shown and the drawer open, Back first closes only the drawer,
        // then hides the panel, and only the last Back finishes the activity.
        activity.pressBack()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("contents")!!.isVisible)
        activity.pressBack()
        assertFalse(activity.supportFragmentManager.findFragmentByTag("contents")!!.isVisible)
        assertFalse(activity.isFinishing)
        activity.pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPageTouchedBeforeItsChapterIsSetTakesNoAction() {
        // A bare page with a layout but no chapter. Taps and a long press on it must neither throw
        // nor create a selection.
        val page = ReaderPageView(startMain().get()).apply { layout(0, 0, 480, 800) }
        page.tap(240f, 400f)
        page.tap(240f, 400f)
        page.longPress(240f, 400f)
        assertNull(page.currentSelectionCs)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun longPressSelectsAWordItsEndHandleDragsIntoTheLastVerseAndTheActionModeLocksDrawerAndPager() {
        // Russian text unjustified (a setting), so that a press off the CS text looks up the Russian rows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("fonts_ru_align", false).commit()
        val activity = startMain().get()
        activity.openChapter(0, "Бытие", 1)
        // Russian is turned off and the page swiped to Быт.2, so the page shows only CS text.
        activity.chooseMenuItem(R.id.action_russian_disabled)
        activity.waitForPage()
        activity.swipe(toNext = true)
        val page = activity.pageView
        // What each point of the page hits: (x, y, line and letter of the CS text or null).
        val grid = (0 until page.height).flatMap { y -> (0 until page.width).map { x ->
            Triple(x, y, page.getCsItemAt(x.toFloat(), y.toFloat(), ReaderPageView.IFMode.PLAIN)) } }
        // A long press below the first verse's last row, off the CS text, selects nothing.
        val gapY = (grid.last { it.third?.x == 0 }.second + grid.first { it.third?.x == 1 }.second) / 2f
        // gapY lies halfway between the lowest pixel row that hits verse 0 and the highest that
        // hits verse 1. Example: for rows 300 and 340 it is 320, inside the gap between the
        // verses.
        page.longPress(page.width / 2f, gapY)
        assertNull(page.currentSelectionCs)
        assertEquals("", page.getSelectedText())
        // A long press on the last row of the second-to-last verse (Быт.2 has three) selects a word.
        val settings = OptionsManager.getReaderSettings(activity)
        // Takes the lowest row of verse 1 and moves it up by half a line height (spacing × size /
        // 2, e.g. 1.2 × 40 / 2 = 24 px), so the press lands mid-row. x is 2 px right of that row's
        // first hit on verse 1.
        val y = (grid.last { it.third?.x == 1 }.second - settings.fontSpacingCs * settings.fontSizeCs / 2).toInt()
        val x = grid.first { it.second == y && it.third?.x == 1 }.first + 2
        page.longPress(x.toFloat(), y.toFloat())
        val selection = page.currentSelectionCs!!
        assertEquals(1, selection.startLine)
        assertEquals(1, selection.endLine)
        // A single word is expected: one verse, and no whitespace in the selected text.
        assertTrue(page.getSelectedText().matches(Regex("\\S+")))
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The action mode locks three things: the drawer closed, the pager and the header tabs.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        assertTrue(activity.pager.isLocked)
        assertTrue(activity.findViewById<LockableTabLayout>(R.id.main_reader_headers).isLocked)
        // The end handle (22dp) hangs below the right edge of the word's last letter; it is dragged down.
        val lastLetter = grid.filter { it.third?.x == 1 && it.third?.y == selection.endIndex }
        val descent = Paint().apply { typeface = settings.fontCs; textSize = settings.fontSizeCs }.descent()
        val handle = 11 * activity.resources.displayMetrics.density
        // 11 dp is half the handle, so (hx, hy) is the handle's centre: right of the last letter,
        // and below the letter's top by the font size plus the descent. At density 3 that half is
        // 33 px, and the drag moves the handle down by 132 px.
        val hx = lastLetter.maxOf { it.first } + handle
        val hy = lastLetter.minOf { it.second } + settings.fontSizeCs + descent + handle
        activity.drag(page, hx, hy, hx, hy + 4 * handle)
        // The end moves to verse 2, so the selected text now spans a line break.
        assertEquals(2, page.currentSelectionCs!!.endLine)
        assertTrue(page.getSelectedText().contains('\n'))
        // While the action mode is on, a swipe neither pages nor moves the pages.
        val shown = activity.pager.scrollX
        // Dragged near the top edge, from 85% to 15% of the width: the same stroke that swipe uses
        // to turn to the next page.
        activity.drag(activity.pager, 0.85f * activity.pager.width, 10f, 0.15f * activity.pager.width, 10f)
        assertEquals(2, activity.pager.currentItem)
        assertEquals(shown, activity.pager.scrollX)
        // Back ends the action mode: the selection is cleared, and both the drawer and the pager
        // unlock.
        activity.pressBack()
        assertNull(page.currentSelectionCs)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))
        assertFalse(activity.pager.isLocked)
    }
}
