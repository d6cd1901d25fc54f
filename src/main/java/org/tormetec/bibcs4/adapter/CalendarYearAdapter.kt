/*
 * Lists the years startYear to endYear inclusive in a Spinner, computing each year from its
 * position instead of storing a list. Both the closed and the drop-down views reuse convertView
 * when it is a TextView, otherwise they inflate a new one. The range never changes, so observer
 * registration is ignored.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView

import org.tormetec.bibcs4.R

class CalendarYearAdapter(
    context: Context,
    private val startYear: Int,
    private val endYear: Int
) : SpinnerAdapter {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Inclusive range: startYear 10 and endYear 12 give 3 entries.
     */
    override fun getCount(): Int = endYear - startYear + 1

    override fun getItem(position: Int): Int = startYear + position

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        ((convertView as? TextView) ?: (layoutInflater.inflate(R.layout.simple_spinner_item, parent, false) as TextView)).apply {
            text = getItem(position).toString()
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        ((convertView as? TextView) ?: (layoutInflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false) as TextView)).apply {
            text = getItem(position).toString()
        }

    /**
     * The id is the year itself.
     */
    override fun getItemId(position: Int): Long = (startYear + position).toLong()

    override fun getItemViewType(position: Int): Int = 0

    override fun getViewTypeCount(): Int = 1

    override fun hasStableIds(): Boolean = false

    /**
     * True when the range holds no year.
     */
    override fun isEmpty(): Boolean = startYear > endYear

    override fun registerDataSetObserver(observer: DataSetObserver) {
        //DO Nothing
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        //Do Nothing
    }
}
