package org.tormetec.bibcs4.adapter

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.LocationSet

/**
 * Custom SpinnerAdapter that wraps tab list
 */
class ReaderTabAdapter(
    context: Context,
    private val locationSets: MutableList<LocationSet>
) : SpinnerAdapter {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    private val emptyTitle: String = context.getString(R.string.reader_tab_empty)

    private val observable: DataSetObservable = DataSetObservable()

    /** Currently selected item in the list */
    var selection = 0

    private var onNeedItemSelectListener: OnNeedItemSelectListener? = null

    private val onRemoveClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // getDropDownView stores the row position in the remove button's tag, so the click
            // removes that row's tab.
            remove(v.tag as Int)
        }
    }

    override fun getItem(position: Int): LocationSet = locationSets[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int = 0

    /**
     * Update refered location set with given one
     */
    fun setItem(position: Int, item: LocationSet) {
        // Positions outside the list are ignored without notifying observers.
        if (position > -1 && position < locationSets.size) {
            locationSets[position] = item
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: layoutInflater.inflate(R.layout.reader_tab_selected, parent, false) as TextView
        val item = getItem(position)
        view.text = if (item.isEmpty()) emptyTitle else item.name
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val (view: View, holder: ViewHolder) = if (convertView == null) {
            val itemView = layoutInflater.inflate(R.layout.reader_tab_dropdown, parent, false)
            val holder = ViewHolder(itemView)
            holder.remove.setOnClickListener(onRemoveClickListener)
            itemView.tag = holder
            itemView to holder
        } else {
            // A recycled row always carries the ViewHolder that was put in its tag when it was
            // inflated.
            convertView to convertView.tag as ViewHolder
        }
        val item = getItem(position)
        holder.title.text = if (item.isEmpty()) emptyTitle else item.name
        holder.title.hint = ""
        // Only the currently selected row is drawn bold.
        holder.title.setTypeface(null, if (selection == position) Typeface.BOLD else Typeface.NORMAL)
        holder.remove.tag = position
        holder.remove.visibility = View.VISIBLE
        return view
    }

    override fun getViewTypeCount(): Int = 1

    override fun registerDataSetObserver(observer: DataSetObserver) {
        observable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        observable.unregisterObserver(observer)
    }

    /**
     * Notify observers that underlying dataset has changed
     */
    fun notifyDataSetChanged() {
        observable.notifyChanged()
    }

    override fun getCount(): Int = locationSets.size

    override fun isEmpty(): Boolean = count == 0

    /**
     * Add single given LocationSet to the list of tabs
     *
     * @param set New set of tabs to add
     */
    fun add(set: LocationSet) {
        locationSets += set
        selection = locationSets.size - 1
        // The new tab always becomes the selection. An empty set forces a refresh of the page,
        // while a set with content leaves it as it is.
        onNeedItemSelectListener?.onItemSelected(selection, if (set.isEmpty()) OnNeedItemSelectListener.RefreshMode.FORCE else OnNeedItemSelectListener.RefreshMode.NOTHING)
        notifyDataSetChanged()
    }

    /**
     * Add all given LocationSets to the list of tabs
     *
     * @param sets New set of tabs to add
     */
    fun addAll(sets: List<LocationSet>) {
        locationSets += sets
        // Selects the first of the appended sets. For example, 3 existing tabs plus 2 new ones
        // give size 5, so selection 3.
        selection = locationSets.size - sets.size
        onNeedItemSelectListener?.onItemSelected(selection, OnNeedItemSelectListener.RefreshMode.NOTHING)
        notifyDataSetChanged()
    }

    /**
     * Insert single given LocationSet to the list of tabs
     *
     * @param position Position to insert set at
     * @param set New set of tabs to add
     */
    fun insert(position: Int, set: LocationSet) {
        locationSets.add(position, set)
        notifyDataSetChanged()
    }

    /**
     * Remove LocationSet with position
     */
    fun remove(position: Int) {
        // Throws for a position outside the list before anything else changes.
        locationSets.removeAt(position)
        // The list is never left empty. add() appends the empty set, selects it and forces a
        // refresh.
        if (locationSets.isEmpty()) {
            //Prevent emptiness
            add(LocationSet())
        } else {
            // For example, with tabs [A, B, C] and selection 2, removing 2 leaves size 2, so
            // selection drops to 1. Removing 0 while selection is 2 shifts selection to 1 with
            // PREVENT, because the shown set did not change.
            if (position == selection) {
                //Deleting selected (that makes next in the row selected)
                if (position < locationSets.size) {
                    onNeedItemSelectListener?.onItemSelected(selection, OnNeedItemSelectListener.RefreshMode.FORCE)
                } else {
                    //Last one selected, we need to select previous one
                    selection--
                    onNeedItemSelectListener?.onItemSelected(selection, OnNeedItemSelectListener.RefreshMode.NOTHING)
                }
            } else if (position < selection) {
                //If deleting above selection, shift it
                selection--
                onNeedItemSelectListener?.onItemSelected(selection, OnNeedItemSelectListener.RefreshMode.PREVENT)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Custom view holder to reuse views in list
     */
    private class ViewHolder(base: View) {
        val title: TextView = base.findViewById(R.id.reader_tab_title)
        val remove: View = base.findViewById(R.id.reader_tab_remove)
    }

    fun setOnNeedItemSelectListener(listener: OnNeedItemSelectListener) {
        this.onNeedItemSelectListener = listener
    }

    interface OnNeedItemSelectListener {
        enum class RefreshMode { FORCE, PREVENT, NOTHING }

        fun onItemSelected(position: Int, refreshMode: RefreshMode)
    }

    /**
     * Ids are plain positions, so they shift whenever a tab is inserted or removed.
     */
    override fun hasStableIds(): Boolean = false

}
