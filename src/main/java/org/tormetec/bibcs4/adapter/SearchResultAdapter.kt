/*
 * Shows search hits in a RecyclerView, with each verse text drawn in the chosen typeface and its
 * matched ranges highlighted. updateData replaces the whole item list and redraws, and setting
 * font also redraws every row. The highlight colour is resolved once from the theme attribute
 * colorFavorites when the adapter is built. Clicks are handed back with the position and the
 * matching SearchResult.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.SearchResult

class SearchResultAdapter(private val context: Context,
                          font: Typeface,
                          internal val itemClickListener: (Int, SearchResult) -> Unit)
    : RecyclerView.Adapter<SearchResultAdapter.Holder>() {

    /**
     * Shared with Holder, whose click listener reads from it by position.
     */
    internal var items: MutableList<SearchResult> = ArrayList()
    private val spanColor: Int

    var font: Typeface = font
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        val value =  TypedValue()
        context.theme.resolveAttribute(R.attr.colorFavorites, value, true)
        spanColor = value.data
    }

    fun updateData(items: List<SearchResult>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return items[position].code.fakeId
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, index: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.search_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, index: Int) {
        val result = items[index]
        holder.coords.text = result.coords
        val text = holder.text
        val string = SpannableString(result.text)
        // Each span range is inclusive at both ends, so a range 3..7 becomes setSpan(3, 8),
        // highlighting the five characters 3 to 7.
        result.spans.forEach { positions ->
            string.setSpan(BackgroundColorSpan(spanColor), positions.first, positions.last + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        text.text = string
        holder.text.typeface = font
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coords = itemView.findViewById<TextView>(R.id.search_coords)
        val text = itemView.findViewById<TextView>(R.id.search_text)

        init {
            // Clicks that arrive while the holder has no adapter position, such as during removal,
            // are ignored.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener.invoke(adapterPosition, items[adapterPosition]) }
        }

    }
}
