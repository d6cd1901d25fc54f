/*
 * Shows the readings calendar for one year as month pages with tabs, with the year picked from a
 * spinner in the options menu. Picking a year sets currentYear and starts YearLoaderTask, which
 * calls loadCalendarYear off the main thread. When it finishes, it either builds a
 * CalendarMonthPagerAdapter from the per-month boolean arrays or shows a "year not found" message.
 * The fields currentYear, currentMonth and currentDayRequest are shared by the spinner, the pager,
 * the shift listener and the loader, and they survive recreation through the saved bundle.
 * Day-tile events are passed on to OnCalendarSelectedListener.
 */
package org.tormetec.bibcs4.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference
import java.util.Calendar

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.CalendarMonthPagerAdapter
import org.tormetec.bibcs4.adapter.CalendarYearAdapter
import org.tormetec.bibcs4.util.animateAppear
import org.tormetec.bibcs4.util.animateExpandVerticallyWrap
import org.tormetec.bibcs4.util.loadCalendarYear

/**
 * Spinner positions map to years as position + CALENDAR_YEAR_MIN, so position 24 is 2024 and
 * selecting year 2024 uses position 24.
 */
private const val CALENDAR_YEAR_MIN = 2000
private const val CALENDAR_YEAR_MAX = 2050

/**
 * Fragment for viewing the readings calendar
 *
 */
class CalendarFragment : Fragment() {

    private lateinit var yearSpinner: Spinner
    private lateinit var progress: View
    private lateinit var yearNotFound: View
    private lateinit var yearNotFoundText: TextView
    private lateinit var monthPages: ViewPager
    private lateinit var monthTabs: TabLayout
    /**
     * -1 means no year chosen yet. With that value the loader skips loading and onPostExecute
     * shows neither the pages nor the not-found message.
     */
    private var currentYear = -1
    private var currentMonth = -1
    /**
     * Day asked for through onShiftPager while its year was not loaded. It waits here until the
     * loader builds the adapter, then is reset to -1.
     */
    private var currentDayRequest = -1
    private lateinit var monthTitles: Array<String>
    /**
     * Adapter state from a restored bundle. It is applied to the next adapter built and then
     * cleared, so it is used only once.
     */
    private var monthAdapterSave: Parcelable? = null


    private var onCalendarSelectedListener: OnCalendarSelectedListener? = null

    fun setOnCalendarSelectedListener(listener: OnCalendarSelectedListener) {
        this.onCalendarSelectedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.calendar, container, false)
        monthTitles = resources.getStringArray(R.array.calendar_month)
        progress = view.findViewById(R.id.calendar_progress)
        yearNotFound = view.findViewById(R.id.calendar_year_notfound)
        yearNotFoundText = view.findViewById(R.id.calendar_year_notfound_text)
        monthPages = view.findViewById(R.id.calendar_month_pages)
        monthPages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Keeps the visible month so it is saved and reselected after a reload or
                // recreation.
                currentMonth = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        monthTabs = view.findViewById(R.id.calendar_month_tabs)
        monthTabs.setupWithViewPager(monthPages)
        setHasOptionsMenu(true)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On first creation currentYear stays -1, so the reloadYear below only shows and hides the
        // progress view. The real load starts when the menu's spinner selection fires.
        savedInstanceState?.apply {
            currentYear = savedInstanceState.getInt("currentYear")
            currentMonth = savedInstanceState.getInt("currentMonth")
            currentDayRequest = savedInstanceState.getInt("currentDayRequest")
            monthAdapterSave = savedInstanceState.getParcelable("monthAdapter")
        }
        reloadYear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentYear", currentYear)
        outState.putInt("currentMonth", currentMonth)
        outState.putInt("currentDayRequest", currentDayRequest)
        // The adapter is null until a year has loaded, so the safe cast stores null in that case.
        outState.putParcelable("monthAdapter", (monthPages.adapter as? CalendarMonthPagerAdapter)?.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Loads new year
     */
    private fun reloadYear() {
        // Each call starts a new task. The task holds the fragment only weakly, so a finished task
        // does nothing once the fragment is gone.
        YearLoaderTask(this).execute(currentYear)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.calendar, menu)
        // Year spinner
        menu.findItem(R.id.action_year).actionView.apply {
            yearSpinner = this as Spinner
            // A spinner that already has an adapter keeps it instead of getting a new one.
            if (yearSpinner.adapter == null) {
                yearSpinner.adapter = CalendarYearAdapter(activity!!, CALENDAR_YEAR_MIN, CALENDAR_YEAR_MAX)
            }
            yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val year = position + CALENDAR_YEAR_MIN
                    // Guard against double loads: after a restore with currentYear 2024,
                    // setSelection(24) below reports 2024 again and no second reload starts.
                    if (currentYear != year) {
                        currentYear = year
                        this@CalendarFragment.reloadYear()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            //Select correct spinner item
            if (currentYear > -1) {
                yearSpinner.setSelection(currentYear - CALENDAR_YEAR_MIN)
            } else {
                // First display picks this year; for 2024 that is position 24, and onItemSelected
                // then sets currentYear and starts the load.
                yearSpinner.setSelection(Calendar.getInstance().get(Calendar.YEAR) - CALENDAR_YEAR_MIN)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity?.setTitle(R.string.calendar_title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_today -> {
                val calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based, which matches the pager page index used for
                // months.
                monthPagerMoveListener.onShiftPager(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Listener for moving between pages (if needed) and selecting certain day of the month
     */
    private val monthPagerMoveListener = object : CalendarMonthFragment.OnPagerShiftListener {
        override fun onShiftPager(year: Int, month: Int, day: Int) {
            // Within the loaded year, the pager just moves and the day is requested directly, with
            // no reload. Until the year's pages are there, the request waits as for another year.
            if (currentYear == year && monthPages.adapter != null) {
                //Same year
                monthPages.currentItem = month
                (monthPages.adapter as CalendarMonthPagerAdapter).setDayRequest(month, day)
            } else {
                //Switch year
                currentMonth = month
                currentDayRequest = day
                // Changing the selection fires onItemSelected, which reloads. The loader then
                // applies currentMonth and currentDayRequest to the new adapter.
                yearSpinner.setSelection(year - CALENDAR_YEAR_MIN)
            }
        }
    }

    /**
     * Listener for clicks on readings in day tiles
     */
    private val monthPagerReadingsListener = object : CalendarMonthFragment.OnReadingsClickedListener {
        override fun onLinkClicked(link: String) {
            onCalendarSelectedListener?.onCalendarLinkSelected(link)
        }

        override fun onCalendarReadAll(year: Int, month: Int, day: Int, readings: Array<String>) {
            onCalendarSelectedListener?.onCalendarReadAll(year, month, day, readings)
        }
    }

    interface OnCalendarSelectedListener {

        fun onCalendarLinkSelected(link: String)

        fun onCalendarReadAll(year: Int, month: Int, day: Int, readings: Array<String>)
    }

    /**
     * Asynchronous "Year" loader
     *
     */
    private class YearLoaderTask
    (fragment: CalendarFragment) : AsyncTask<Int, Void, Array<BooleanArray>?>() {

        // Each callback checks get(), because the fragment may be destroyed while the task is
        // still running.
        private val fragment: WeakReference<CalendarFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            fragment.get()?.progress?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Int?): Array<BooleanArray>? {
            return try {
                // A null or non-positive year, such as the initial -1, skips loading and yields
                // null.
                val year = params[0] ?: 0
                if (year > 0) {
                    loadCalendarYear(fragment.get()?.activity!!, year)
                } else {
                    null
                }
            } catch (ignored: Exception) {
                // Any failure, including a fragment or activity that is already gone, becomes null
                // and is treated like a missing year.
                null
            }
        }

        override fun onPostExecute(result: Array<BooleanArray>?) {
            super.onPostExecute(result)
            fragment.get()?.also { frg ->
                frg.progress.visibility = View.GONE
                if (result == null) {
                    //Couldn't find DB for the year
                    if (frg.currentYear > -1) {
                        // The year is formatted into the not-found message, e.g. the message for
                        // 2031 when that year has no data.
                        frg.yearNotFoundText.text = String.format(frg.getString(R.string.calendar_year_notfound_message), frg.currentYear)
                        frg.yearNotFound.animateAppear()
                        frg.monthPages.visibility = View.GONE
                        frg.monthTabs.visibility = View.GONE
                    }
                } else {
                    frg.yearNotFound.visibility = View.GONE
                    frg.monthPages.animateExpandVerticallyWrap()
                    frg.monthTabs.animateExpandVerticallyWrap()
                    // A new adapter is built for every successful load and replaces the previous
                    // year's months.
                    frg.monthPages.adapter = CalendarMonthPagerAdapter(frg.currentYear, result, frg.childFragmentManager, frg.monthTitles, frg.monthPagerMoveListener, frg.monthPagerReadingsListener).also {
                        //Restore instance state
                        frg.monthAdapterSave?.also { outState ->
                            it.onRestoreInstanceState(outState)
                            frg.monthAdapterSave = null
                        }
                        // A day requested for another year is delivered here to month
                        // currentMonth, then cleared so it is not applied again.
                        if (frg.currentDayRequest > -1) {
                            it.setDayRequest(frg.currentMonth, frg.currentDayRequest)
                            frg.currentDayRequest = -1
                        }
                    }
                    //Select current month
                    if (frg.currentMonth < 0) {
                        // With no month remembered, the pager opens on today's month.
                        frg.currentMonth = Calendar.getInstance().get(Calendar.MONTH)
                    }

                    frg.monthPages.currentItem = frg.currentMonth

                }
            }
        }
    }
}
