package org.tormetec.bibcs4.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.BookmarkGroup

/**
 * Adapter implementation for displaying bookmark group list in RecyclerViews
 */
class MoveBookmarkGroupAdapter
/**
 * Constructor
 *
 * @param context            Context
 * @param itemClickListener  Listener triggered when item is clicked
 */
constructor(
        private val context: Context,
        internal val itemClickListener: (position: Int, group: BookmarkGroup) -> Unit
) : RecyclerView.Adapter<MoveBookmarkGroupAdapter.Holder>() {

    /**
     * Internal list of bookmark groups
     */
    internal var items = mutableListOf<BookmarkGroup>()

    /**
     * Method used for assigning new bookmark group list to the adapter
     *
     * @param items  Bookmark groups
     */
    fun updateData(items: List<BookmarkGroup>) {
        // The list is refilled rather than replaced, so the reference stays the same; every row is
        // then rebound.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    // Row ids are the bookmark group ids.
    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.bookmarks_group, parent, false)

        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
    }

    /**
     * ViewHolder implementation for items displayed by the adapter
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.bookmarks_group_name)

        init {
            itemView.setOnClickListener {
                // The position is read at click time, so the listener gets the row's current
                // position rather than the one at bind.
                if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener(adapterPosition, items[adapterPosition])
            }
        }
    }

}
