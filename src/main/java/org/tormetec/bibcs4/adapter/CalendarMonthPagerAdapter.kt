/*
 * Supplies a ViewPager with one CalendarMonthFragment per month of a single year and remembers a
 * chosen day for each month. currentDays is the shared state: pages report day changes through
 * dayChangeListener, setDayRequest stores requested days, and getItem and instantiateItem pass the
 * stored day to each page. fragments holds the pages currently attached, so a request reaches a
 * live page at once; destroyItem removes them. The day array can be saved and restored through
 * InstanceState.
 */
package org.tormetec.bibcs4.adapter

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import org.tormetec.bibcs4.fragment.CalendarMonthFragment

class CalendarMonthPagerAdapter(
    private val year: Int,
    private val holidayInfo: Array<BooleanArray>,
    manager: FragmentManager,
    private val titles: Array<String>,
    private val moveListener: CalendarMonthFragment.OnPagerShiftListener,
    private val readingsListener: CalendarMonthFragment.OnReadingsClickedListener
) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Indexed by month position; -1 means no day is stored for that month.
     */
    private val currentDays = IntArray(12, { -1 })
    private val fragments = SparseArray<CalendarMonthFragment>()
    private val dayChangeListener: CalendarMonthFragment.OnCurrentDayChangedListener

    init {
        manager.fragments.clear()
        dayChangeListener = object : CalendarMonthFragment.OnCurrentDayChangedListener {
            override fun onDateChanged(month: Int, day: Int) {
                currentDays[month] = day
            }

        }

    }

    fun setDayRequest(month: Int, day: Int) {
        currentDays[month] = day
        // Only live fragments are updated directly. Other months receive the day through getItem
        // or instantiateItem when they are shown.
        if (fragments.indexOfKey(month) > -1) {
            fragments[month].setCurrentDay(day)
        }
    }

    override fun getItem(position: Int): CalendarMonthFragment =
        CalendarMonthFragment.newInstance(holidayInfo[position], year, position, currentDays[position])

    /**
     * Ids differ across years, e.g. year 5 month 3 gives 503, so a page of one year is not reused
     * for another year at the same position.
     */
    override fun getItemId(position: Int): Long = (year * 100L) + position

    override fun instantiateItem(container: ViewGroup, position: Int): CalendarMonthFragment =
        (super.instantiateItem(container, position) as CalendarMonthFragment).apply {
            setOnPagerShiftListener(moveListener)
            setOnDayChangeListener(dayChangeListener)
            setOnReadingsClickedListener(readingsListener)
            // A page kept from an earlier visit of this year is attached again without getItem, so
            // a requested day goes into its arguments, which it reads when its view is created.
            if (currentDays[position] > -1) arguments?.putInt("day", currentDays[position])
            fragments.put(position, this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * A year of 0 or less gives an empty pager.
     */
    override fun getCount(): Int = if (year > 0) titles.size else 0

    override fun getPageTitle(position: Int): String = titles[position]

    fun onSaveInstanceState(): Parcelable {
        return InstanceState(this)
    }

    fun onRestoreInstanceState(data: Parcelable?) {
        // Only as many months as both arrays hold are copied, so a saved array of another size
        // neither overflows nor fails.
        if (data is InstanceState) {
            System.arraycopy(
                data.currentDays, 0, currentDays, 0,
                Math.min(data.currentDays.size, currentDays.size)
            )
        }
    }

    private class InstanceState : Parcelable {

        val currentDays: IntArray

        constructor(adapter: CalendarMonthPagerAdapter) {
            // Holds the adapter's own array, not a copy, so its values at write time are saved.
            currentDays = adapter.currentDays
        }

        constructor(parcel: Parcel) {
            // A missing array reads as empty, and restoring then copies nothing.
            currentDays = parcel.createIntArray() ?: IntArray(0)
        }

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeIntArray(currentDays)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<InstanceState> {
            override fun createFromParcel(parcel: Parcel): InstanceState = InstanceState(parcel)

            override fun newArray(size: Int): Array<InstanceState?> = arrayOfNulls(size)
        }

    }

}
