package org.tormetec.bibcs4.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Book

/**
 * Adapter for book list in Contents tab of Bible
 *
 * @param context               context for inflation
 * @param itemClickListener     listener for click events
 */
class ContentsBookAdapter(private val context: Context, private val itemClickListener: (Book) -> Unit) : RecyclerView.Adapter<ContentsBookAdapter.Holder>() {

    /**
     * The adapter keeps its own list, so later changes to a list passed to updateData do not show
     * until updateData is called again.
     */
    private var items: MutableList<Book> = mutableListOf()

    /**
     * Populate adapter with data
     *
     * @param items list of book models
     */
    fun updateData(items: List<Book>) {
        this.items.clear()
        this.items.addAll(items)
        // The whole data set is reported as changed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, index: Int) = Holder(LayoutInflater.from(context).inflate(R.layout.contents_book, parent, false))

    override fun onBindViewHolder(holder: Holder, index: Int) {
        val book = items[index]
        holder.name.text = book.ruName
    }

    /**
     * Holds reference to book name TextView
     *
     * @param itemView              corresponding itemView
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.text)

        init {
            // The book is looked up by the holder's position at click time, so a click after
            // updateData reports the current book, not the one first bound.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener(items[adapterPosition]) }
        }
    }
}
