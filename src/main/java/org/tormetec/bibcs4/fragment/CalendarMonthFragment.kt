/*
 * Shows one month as a grid, with the details of one selected day below it: a title, a subtitle
 * and three groups of reading links. newInstance stores the year, the 0-based month (matching
 * Calendar.MONTH), the day and the holiday flags in the arguments, and onActivityCreated passes
 * them to the grid and selects a day. Selecting a cell in the shown month goes through
 * gridCellClickListener, which stores the day, notifies the day listener and starts a
 * DayLoaderTask. Taps on cells of the previous or next month go to the pager listener instead. The
 * task loads the day in the background and, if the fragment is still alive, fills the views and
 * builds the link strings that the "read all" button sends.
 */
package org.tormetec.bibcs4.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference
import java.util.Calendar

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.CalendarEntry
import org.tormetec.bibcs4.model.CalendarReading
import org.tormetec.bibcs4.util.animateExpandVerticallyWrap
import org.tormetec.bibcs4.util.loadCalendarDay
import org.tormetec.bibcs4.widget.CalendarGridView

/**
 * Fragment showing one month of calendar data
 */
class CalendarMonthFragment : androidx.fragment.app.Fragment() {

    private var currentYear: Int = 0
    private var currentMonth: Int = 0
    /**
     * A value below zero means no day is selected; no load is started for it and the reading
     * groups are hidden.
     */
    private var currentDay: Int = 0

    /**
     * Passed to the grid unchanged, and an empty array when no arguments exist.
     */
    private lateinit var currentHolidayInfo: BooleanArray

    private var onPagerShiftListener: OnPagerShiftListener? = null
    private var onDayChangeListener: OnCurrentDayChangedListener? = null
    private var onReadingsClickedListener: OnReadingsClickedListener? = null

    /**
     * One string per reading group (old, apostle, gospel), with links joined by ';'. It is empty
     * when no day is loaded and is passed as-is to onCalendarReadAll.
     */
    private var allReadings: Array<String> = emptyArray()

    /**
     * Resolved from the theme in onCreateView and used for the titles of days that are not
     * holidays.
     */
    @ColorInt
    private var colorOnPrimary: Int = 0
    @ColorInt
    private var colorCinnabar: Int = 0

    private lateinit var monthGrid: CalendarGridView
    private lateinit var dayTitle: TextView
    private lateinit var dayFasting: TextView
    private lateinit var dayReadingsOld: LinearLayout
    private lateinit var dayReadingsApostle: LinearLayout
    private lateinit var dayReadingsGospel: LinearLayout
    private lateinit var dayReadAll: android.widget.Button

    private val gridCellClickListener = object : CalendarGridView.OnCellClickedListener {
        override fun onCellClicked(monthOffset: Int, day: Int) {
            // monthOffset is -1, 0 or 1 for a cell of the previous, shown or next month; any other
            // value is ignored.
            when (monthOffset) {
                -1 -> {
                    // Wraps below January, so January 2020 (month 0) gives month 11 and year 2019.
                    val month = (currentMonth - 1).let { if (it == -1) 11 else it }
                    val year = if (month == 11) currentYear - 1 else currentYear
                    onPagerShiftListener?.onShiftPager(year, month, day)
                }
                0 -> {
                    currentDay = day
                    // Writing the day back into the arguments lets onActivityCreated restore this
                    // selection when the view is recreated.
                    arguments?.putInt("day", currentDay)
                    monthGrid.setCurrentDay(currentDay)
                    onDayChangeListener?.onDateChanged(currentMonth, currentDay)
                    // A negative day only hides the reading groups; the title and subtitle keep
                    // their last content.
                    if (currentDay > -1) {
                        reload()
                    } else {
                        dayReadingsOld.visibility = View.GONE
                        dayReadingsApostle.visibility = View.GONE
                        dayReadingsGospel.visibility = View.GONE
                    }
                }
                1 -> {
                    // Wraps past December, so December 2020 (month 11) gives month 0 and year
                    // 2021.
                    val month = (currentMonth + 1).let { if (it == 12) 0 else it }
                    val year = if (month == 0) currentYear + 1 else currentYear
                    onPagerShiftListener?.onShiftPager(year, month, day)
                }
            }
        }
    }

    /**
     * One span instance is shared by every reading link. onClick sends the whole text of the
     * tapped TextView, which is exactly the link because the span covers all of it.
     */
    private val linkClickableSpan = object: ClickableSpan() {
        override fun onClick(widget: View) {
            onReadingsClickedListener?.onLinkClicked((widget as TextView).text.toString())
        }
    }

    /**
     * Listener for communication with pager
     */
    interface OnPagerShiftListener {
        /**
         * Calendar should shift its pager to some other location
         * @param year New year to go to
         * @param month New month to go to
         * @param day New day to go to
         */
        fun onShiftPager(year: Int, month: Int, day: Int)
    }

    /**
     * Current date change listener (used for month grid)
     */
    interface OnCurrentDayChangedListener {
        fun onDateChanged(month: Int, day: Int)
    }

    interface OnReadingsClickedListener {
        /**
         * Listen to reading link tapping event
         * @param link Text of the Bible link
         */
        fun onLinkClicked(link: String)

        /**
         * Listen to "read all" button press
         * @param year Current year
         * @param month Current month
         * @param day Current day
         * @param readings List of readings text (old testament, apostle, gospel)
         */
        fun onCalendarReadAll(year: Int, month: Int, day: Int, readings: Array<String>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These fallbacks apply only when there is no arguments bundle; a bundle lacking a key
        // makes getInt return 0.
        currentHolidayInfo = arguments?.getBooleanArray("holidayInfo") ?: BooleanArray(0)
        currentYear = arguments?.getInt("year") ?: 2000
        currentMonth = arguments?.getInt("month") ?: 0
        currentDay = arguments?.getInt("day") ?: 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val colorTv = TypedValue()
        // With resolveRefs set to true, data holds the final color value, even when the attribute
        // points to a resource.
        inflater.context.theme.resolveAttribute(R.attr.colorOnPrimary, colorTv, true)
        colorOnPrimary = colorTv.data
        colorCinnabar = ContextCompat.getColor(inflater.context, R.color.set_color_general_cinnabar_default)
        val thisView = inflater.inflate(R.layout.calendar_month, container, false)
        monthGrid = thisView.findViewById(R.id.calendar_grid)
        monthGrid.setOnCellClickedListener(gridCellClickListener)
        dayTitle = thisView.findViewById(R.id.calendar_day_title)
        dayFasting = thisView.findViewById(R.id.calendar_day_subtitle)
        dayReadingsOld= thisView.findViewById(R.id.calendar_day_readings_old)
        dayReadingsApostle = thisView.findViewById(R.id.calendar_day_readings_apostle)
        dayReadingsGospel = thisView.findViewById(R.id.calendar_day_readings_gospel)
        dayReadAll = thisView.findViewById(R.id.calendar_day_read_all)
        dayReadAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onReadingsClickedListener?.onCalendarReadAll(currentYear, currentMonth, currentDay, allReadings)
            }
        })
        return thisView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Rereads the stored day so a selection made by an earlier tap wins over the value read in
        // onCreate.
        this.currentDay = arguments?.getInt("day") ?: this.currentDay
        val today = Calendar.getInstance()
        // This local shadows the field and holds today's day of month when the shown month is the
        // current one, and -1 otherwise.
        val currentDay = if (today[Calendar.YEAR] == currentYear && today[Calendar.MONTH] == currentMonth)
            today[Calendar.DAY_OF_MONTH] else -1
        monthGrid.setData(currentHolidayInfo, currentYear, currentMonth, currentDay)
        // If today lies in this month and nothing is selected, today is selected. For example, a
        // stored -1 with today being the 15th selects 15; otherwise the stored day is applied
        // again.
        if (currentDay > -1 && this.currentDay < 0) {
            gridCellClickListener.onCellClicked(0, currentDay)
        } else {
            gridCellClickListener.onCellClicked(0, this.currentDay)
        }
        // This also runs for a negative day: the task then returns null, the day views are hidden,
        // and no error is shown.
        reload()
    }

    fun setOnPagerShiftListener(listener: OnPagerShiftListener) {
        this.onPagerShiftListener = listener
    }

    fun setOnDayChangeListener(listener: OnCurrentDayChangedListener) {
        this.onDayChangeListener = listener
    }

    fun setOnReadingsClickedListener(listener: OnReadingsClickedListener) {
        this.onReadingsClickedListener = listener
    }

    /**
     * Set current day of the displayed calendar month
     * @param day Day of the month to be set
     */
    fun setCurrentDay(day: Int) {
        // Takes the same path as a tap in the shown month, so the day is stored, the listener is
        // notified and loading starts.
        gridCellClickListener.onCellClicked(0, day)
    }

    /**
     * Start async task to load selected day's data
     */
    private fun reload() {
        // The year, month and day are passed as task parameters, so the background work uses the
        // values from the moment of the call.
        DayLoaderTask(this).execute(currentYear, currentMonth, currentDay)
    }

    /**
     * Loads the data of a single calendar day and shows it in the fragment
     */
    private class DayLoaderTask(fragment: CalendarMonthFragment) : AsyncTask<Int, Void, CalendarEntry?>() {

        /**
         * Held weakly so a pending task does not keep a destroyed fragment alive; onPostExecute
         * then does nothing.
         */
        private val fragment: WeakReference<CalendarMonthFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: Int?): CalendarEntry? {
            var result: CalendarEntry? = null
            try {
                // A missing parameter becomes -1, and a negative day skips loading and leaves the
                // result null.
                val year: Int = params[0] ?: -1
                val month: Int = params[1] ?: -1
                val day: Int = params[2] ?: -1
                if (day > -1) {
                    // If the fragment or its activity is gone, this throws. The catch below then
                    // keeps the result null.
                    val context = fragment.get()?.activity!!
                    result = loadCalendarDay(context, year, month, day)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        private fun addCalendarDailyReading(fragment: CalendarMonthFragment, container: LinearLayout, item: CalendarReading) {
            // Inflated without attaching so the row gets the container's layout params; it is
            // appended by addView at the end.
            val linear = fragment.layoutInflater.inflate(R.layout.calendar_day_reading, container, false)
            val linkView = linear.findViewById<TextView>(R.id.calendar_day_reading_link)
            val link = SpannableString(item.link)
            link.setSpan(fragment.linkClickableSpan, 0, link.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            linkView.text = link
            // Without LinkMovementMethod, taps would not reach the ClickableSpan's onClick.
            linkView.movementMethod = LinkMovementMethod.getInstance()
            // When the comment is empty, the comment view keeps whatever the inflated layout gives
            // it.
            if (item.comment.isNotEmpty()) {
                val commentView = linear.findViewById<TextView>(R.id.calendar_day_reading_comment)
                commentView.text = String.format("(%s)", item.comment)
            }
            container.addView(linear)
        }

        /**
         * Returns the group's links joined by ';', for example "A;B" for links A and B, or "" for
         * an empty group.
         */
        private fun populateReadings(fragment: CalendarMonthFragment, container: LinearLayout, items: List<CalendarReading>): String {
            return if (items.isNotEmpty()) {
                // Rows from index 2 on are removed before the new rows are appended, so rows of a
                // previously loaded day do not pile up; the first two children stay.
                container.removeViews(2, container.childCount - 2)
                val builder = StringBuilder()
                for (item in items) {
                    addCalendarDailyReading(fragment, container, item)
                    if (builder.isNotEmpty()) {
                        builder.append(';')
                    }
                    builder.append(item.link)
                }
                container.animateExpandVerticallyWrap()
                builder.toString()
            } else {
                // An empty group is hidden and adds an empty string to allReadings.
                container.visibility = View.GONE
                ""
            }
        }

        override fun onPostExecute(result: CalendarEntry?) {
            super.onPostExecute(result)
            // Runs only while the fragment is still referenced; otherwise the result is dropped.
            fragment.get()?.apply {
                if (result != null) {
                    dayTitle.visibility = View.VISIBLE
                    dayTitle.text = result.title
                    // Holiday titles use the cinnabar color; all others use the theme's
                    // colorOnPrimary.
                    dayTitle.setTextColor(if (result.isHoliday) colorCinnabar else colorOnPrimary)

                    dayFasting.visibility = View.VISIBLE
                    dayFasting.text = result.subtitle

                    allReadings = arrayOf(
                            populateReadings(this, dayReadingsOld, result.readingsOld),
                            populateReadings(this, dayReadingsApostle, result.readingsApostle),
                            populateReadings(this, dayReadingsGospel, result.readingsGospel)
                    )
                    // Whether "read all" is offered is decided by the entry's isNotEmpty, not by
                    // the strings built above.
                    dayReadAll.visibility = if (result.isNotEmpty) View.VISIBLE else View.GONE
                } else {
                    // On failure, the grid is given the current day again and every detail view is
                    // hidden.
                    monthGrid.setCurrentDay(this.currentDay)
                    dayTitle.visibility = View.GONE
                    dayFasting.visibility = View.GONE

                    dayReadingsOld.visibility = View.GONE
                    dayReadingsApostle.visibility = View.GONE
                    dayReadingsGospel.visibility = View.GONE
                    // The error is shown only when a real day was requested, not when a negative
                    // day just clears the views.
                    if (this.currentDay > -1) {
                        com.google.android.material.snackbar.Snackbar.make(monthGrid, R.string.calendar_day_error, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
                    }
                    // Cleared so that a later "read all" cannot send readings from an earlier day.
                    allReadings = emptyArray()
                    dayReadAll.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * Create new instance of fragment
         */
        fun newInstance(holidayInfo: BooleanArray, year: Int, month: Int, day: Int): CalendarMonthFragment {
            val fragment = CalendarMonthFragment()
            val bundle = Bundle()
            bundle.putBooleanArray("holidayInfo", holidayInfo)
            bundle.putInt("year", year)
            bundle.putInt("month", month)
            bundle.putInt("day", day)
            fragment.arguments = bundle
            return fragment
        }
    }

}
