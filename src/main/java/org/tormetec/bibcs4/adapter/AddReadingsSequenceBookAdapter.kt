/*
 * Lists books as tappable rows in a RecyclerView, each row showing the book's ruShortName and a
 * marker view when the row is selected. Selection is stored as row positions, not as books. A tap
 * toggles that position and rebinds only that row, and selectedBooks maps the positions back onto
 * whatever list is currently loaded. The positions can be written into a Parcelable and read back
 * later, and updateData leaves them untouched, so they keep pointing at the same indexes in the
 * new list.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.LinkedHashSet

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Book

class AddReadingsSequenceBookAdapter(private val context: Context) :
    RecyclerView.Adapter<AddReadingsSequenceBookAdapter.Holder>() {
    /***
     * Data Structures
     */
    private var items = mutableListOf<Book>()
    /**
     * No duplicates are possible; for example, tapping rows 5 and then 2 stores 5 and 2 in that
     * insertion order.
     */
    private val selectedPositions = LinkedHashSet<Int>()

    //==========================================================================================
    /**Public methods*/

    val selectedBooksCount: Int
        get() = selectedPositions.size

    /**
     * Sorting returns books in list order, so the taps on 5 then 2 give items[2], items[5]; every
     * stored position must lie inside the current items list.
     */
    val selectedBooks: List<Book>
        get() = selectedPositions.sorted().map { items[it] }

    /**
     * Replaces the contents in place and redraws every row.
     */
    fun updateData(items: List<Book>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    internal fun toggleItemSelection(position: Int) {
        if (selectedPositions.contains(position))
            selectedPositions.remove(position)
        else
            selectedPositions.add(position)
        // Rebinding this single row is what shows or hides its marker.
        notifyItemChanged(position)
    }

    //==========================================================================================
    /**Inherited methods*/

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.text)
        val selected: View = itemView.findViewById(R.id.selected)

        /**
         * adapterPosition is read at click time, so the toggled index matches the row's current
         * place in the adapter.
         */
        init {
            itemView.setOnClickListener {
                this@AddReadingsSequenceBookAdapter.toggleItemSelection(adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.readings_sequence_book, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = items[position].ruShortName
        // Both branches are set because holders are recycled and may still carry a previous row's
        // visibility.
        holder.selected.visibility = if (selectedPositions.contains(position)) View.VISIBLE else View.GONE
    }

    //==========================================================================================
    /**Parcelable implementation*/

    fun onSaveInstanceState(): Parcelable {
        return InstanceState(this)
    }

    /**
     * Anything other than an InstanceState is ignored; otherwise the saved positions replace the
     * current selection entirely.
     */
    fun onRestoreInstanceState(data: Parcelable?) {
        if (data is InstanceState) {
            selectedPositions.clear()
            for (i in data.selectedItems) {
                selectedPositions.add(i)
            }
        }
    }

    private class InstanceState : Parcelable {
        val selectedItems: IntArray

        constructor(adapter: AddReadingsSequenceBookAdapter) {
            this.selectedItems = adapter.selectedPositions.toIntArray()
        }

        constructor(parcel: Parcel) {
            // A missing array is read as an empty selection.
            this.selectedItems = parcel.createIntArray() ?: IntArray(0)
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeIntArray(selectedItems)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<InstanceState> {
            override fun createFromParcel(parcel: Parcel): InstanceState {
                return InstanceState(parcel)
            }

            override fun newArray(size: Int): Array<InstanceState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
