/*
 * Lists chapter numbers from 1 to chapterCount and keeps exactly one of them marked as selected.
 * The selection is held as a zero-based index, and selectedChapter turns it into a chapter number.
 * A tap moves the mark by redrawing the old and the new row. The index can be saved into and
 * restored from a one-int Parcelable.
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
import org.tormetec.bibcs4.R

class SelectContentsChapterAdapter(private val context: Context,
                                   private val chapterCount: Int)
    : RecyclerView.Adapter<SelectContentsChapterAdapter.Holder>() {

    /**
     * Zero-based, so chapter 1 is selected at the start; selectedChapter turns index 4 into
     * chapter 5.
     */
    private var currentSelection = 0

    val selectedChapter: Int
        get() = currentSelection + 1

    override fun getItemCount(): Int {
        return chapterCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, index: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.contents_chapter, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, index: Int) {
        holder.name.text = (index + 1).toString()
        holder.selected.visibility = if (currentSelection == index) View.VISIBLE else View.GONE
    }

    fun onSaveInstanceState(): Parcelable {
        return InstanceState(this)
    }

    fun onRestoreInstanceState(data: Parcelable?) {
        if (data is InstanceState) {
            // Anything other than InstanceState, null included, leaves the selection unchanged.
            currentSelection = data.currentSelection
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.text)
        val selected = itemView.findViewById<View>(R.id.selected)

        init {
            itemView.setOnClickListener {
                // The old row is redrawn first so its mark disappears, then the newly tapped row
                // is redrawn to show it.
                notifyItemChanged(currentSelection)
                currentSelection = adapterPosition
                notifyItemChanged(currentSelection)
            }
        }
    }

    /**
     * Holds only the selected index, written and read as a single int in the same order.
     */
    private class InstanceState(val currentSelection: Int) : Parcelable {

        constructor(adapter: SelectContentsChapterAdapter) : this(adapter.currentSelection)

        constructor(parcel: Parcel) : this(parcel.readInt())

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeInt(currentSelection)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Companion named CREATOR because Android looks up a Parcelable creator through that
         * static field.
         */
        companion object CREATOR : Parcelable.Creator<InstanceState> {
            override fun createFromParcel(parcel: Parcel): InstanceState {
                return InstanceState(parcel)
            }

            override fun newArray(size: Int): Array<InstanceState?> {
                return arrayOfNulls<InstanceState>(size)
            }
        }

    }
}
