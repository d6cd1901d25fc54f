package org.tormetec.bibcs4.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.CalendarMonthPagerAdapter
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.tap
import org.tormetec.bibcs4.waitUntil
import org.tormetec.bibcs4.widget.CalendarGridView

/**
 * The sample holds day files for December 2026 and January 2027 only; "today" comes from the real clock, so each test
 * moves the calendar with its own controls (year spinner, month pager, taps on the grid) to a fixed month.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @Test
    fun choosingADayShowsItsReadingsAndATapOpensOne() {
        val activity = startMain().get()
        val page = activity.openMonth(2027, 0)
        page.findViewById<CalendarGridView>(R.id.calendar_grid).tapCell(10)   // Thu 7 Jan 2027 (the month starts on Friday)
        val title = page.findViewById<TextView>(R.id.calendar_day_title)
        waitUntil { title.text.startsWith("Рождество") }
        assertEquals(ContextCompat.getColor(activity, R.color.set_color_general_cinnabar_default), title.currentTextColor)
        assertEquals("Святки. Поста нет", page.findViewById<TextView>(R.id.calendar_day_subtitle).text.toString())
        assertEquals(listOf("Быт.1:1-3"), page.links(R.id.calendar_day_readings_old))
        assertEquals(listOf("Гал.1:1-3"), page.links(R.id.calendar_day_readings_apostle))
        assertEquals(listOf("Мф.2:1-3"), page.links(R.id.calendar_day_readings_gospel))

        val gospel = page.findViewById<LinearLayout>(R.id.calendar_day_readings_gospel).getChildAt(2)
            .findViewById<TextView>(R.id.calendar_day_reading_link)
        (gospel.text as Spanned).getSpans(0, gospel.length(), ClickableSpan::class.java).single().onClick(gospel)
        waitUntil { activity.tabs().count == 1 && !activity.tabs().getItem(0).isEmpty() }
        assertEquals(listOf("51.2:1,2,3"), activity.tabs().getItem(0).places())
        assertTrue(calendar(activity).isHidden)
    }

    @Test
    fun daysOfTheNeighbouringMonthsMoveAcrossTheYearAndReadAllOpensOneTabNamedByTheDate() {
        val activity = startMain().get()
        val december = activity.openMonth(2026, 11)
        december.findViewById<CalendarGridView>(R.id.calendar_grid).tapCell(33)   // 2 Jan 2027, after 31 Dec (a Thursday)
        val january = activity.waitForPage(2027, 0)
        waitUntil { january.findViewById<TextView>(R.id.calendar_day_title).text.contains("Кронштадтского") }
        activity.drawFrame()
        january.findViewById<CalendarGridView>(R.id.calendar_grid).tapCell(1)   // 29 Dec 2026, before 1 Jan (a Friday)
        // December's page of the first visit is attached again: it must take the tapped day
        val page = activity.waitForPage(2026, 11)
        waitUntil { page.findViewById<TextView>(R.id.calendar_day_title).text == "Вторник" }
        page.findViewById<View>(R.id.calendar_day_read_all).performClick()
        waitUntil { !activity.tabs().getItem(0).isEmpty() }
        val set = activity.tabs().getItem(0)
        assertEquals("29.12.2026", set.name)
        assertEquals(listOf("63.1:1,2,3", "51.3:1,2,3,4,5"), set.places())   // no Old Testament reading that day
    }

    @Test
    fun todayChosenWhileTheYearStillLoadsIsShownOnceItHasLoaded() {
        val activity = startMain().get()
        val loads = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(loads)
        activity.chooseDrawerItem(R.id.action_calendar)
        activity.drawFrame()
        activity.findViewById<Toolbar>(R.id.main_toolbar).menu.performIdentifierAction(R.id.action_today, 0)
        loads.runAll()
        ShadowPausedAsyncTask.overrideExecutor(null)
        val view = calendar(activity).requireView()
        val pages = view.findViewById<ViewPager>(R.id.calendar_month_pages)
        // The sample has no data for most years: then the message shows instead.
        waitUntil { pages.adapter != null || view.findViewById<View>(R.id.calendar_year_notfound).visibility == View.VISIBLE }
        if (pages.adapter != null) {
            assertEquals(Calendar.getInstance()[Calendar.MONTH], pages.currentItem)
        }
    }

    @Test
    fun aYearWithoutDataShowsTheNotFoundMessage() {
        val activity = startMain().get()
        activity.chooseDrawerItem(R.id.action_calendar)
        activity.yearSpinner().setSelection(2030 - 2000)
        val view = calendar(activity).requireView()
        val notFound = view.findViewById<TextView>(R.id.calendar_year_notfound_text)
        waitUntil { notFound.text.contains("2030") }
        assertEquals(activity.getString(R.string.calendar_year_notfound_message, 2030), notFound.text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.calendar_month_pages).visibility)
    }

    @Test
    fun holidaysOfInfoCsvFallOnTheirDaysInTheGrid() {
        val activity = startMain().get()
        val grid = activity.openMonth(2026, 11).findViewById<CalendarGridView>(R.id.calendar_grid)
        val colors = ArrayList<Pair<String, Int>>()
        grid.draw(object : Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                colors += text to paint.color
            }
        })
        val cells = colors.drop(7)   // after the day names; December 2026 starts on Tuesday, so cell n + 1 is day n
        val cinnabar = ContextCompat.getColor(activity, R.color.set_color_general_cinnabar_default)
        assertEquals("4" to cinnabar, cells[4])   // Friday 4 Dec, a great feast
        assertEquals("3", cells[3].first)
        assertFalse(cells[3].second == cinnabar)
        assertFalse(cells[8].second == cinnabar)   // Wednesday 8 Dec (a fast day, no feast)
    }

    private fun calendar(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentByTag("calendar") as CalendarFragment

    private fun Activity.yearSpinner() =
        findViewById<Toolbar>(R.id.main_toolbar).menu.findItem(R.id.action_year).actionView as Spinner

    /** Waits until the pager shows the page of [month] in [year] (only the shown page is resumed); returns its view. */
    private fun AppCompatActivity.waitForPage(year: Int, month: Int): View {
        var page: CalendarMonthFragment? = null
        waitUntil {
            page = calendar(this).childFragmentManager.fragments.filterIsInstance<CalendarMonthFragment>().singleOrNull { it.isResumed }
            page?.arguments?.let { it.getInt("year") == year && it.getInt("month") == month } == true
        }
        return page!!.requireView()
    }

    /** Opens the calendar from the drawer, chooses [year] in the spinner and [month] in the pager; returns the page's view. */
    private fun AppCompatActivity.openMonth(year: Int, month: Int): View {
        chooseDrawerItem(R.id.action_calendar)
        yearSpinner().setSelection(year - 2000)
        val pages = calendar(this).requireView().findViewById<ViewPager>(R.id.calendar_month_pages)
        waitUntil { (pages.adapter as CalendarMonthPagerAdapter?)?.getItemId(0) == year * 100L }
        pages.currentItem = month
        return waitForPage(year, month).also { drawFrame() }
    }

    /** Taps a cell of the grid (row * 7 + column, weeks from Monday), as a finger does. */
    private fun CalendarGridView.tapCell(cell: Int) {
        val density = resources.displayMetrics.densityDpi / 160f
        val x = (cell % 7 + 0.5f) * (width - 1) / 7f
        val y = 2 + 24 * density + (cell / 7 + 0.5f) * 36 * density   // header, then rows of 36 dp (see CalendarGridView.init)
        tap(x, y)
    }

    private fun View.links(groupId: Int): List<String> = findViewById<LinearLayout>(groupId).let { group ->
        (2 until group.childCount).map { group.getChildAt(it).findViewById<TextView>(R.id.calendar_day_reading_link).text.toString() }
    }

    private fun LocationSet.places() = locations.map { "${it.book}.${it.chapter}:${it.filter}" }
}
