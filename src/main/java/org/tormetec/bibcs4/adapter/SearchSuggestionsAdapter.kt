/*
 * Feeds search suggestions to a dropdown list, using a filter that does not narrow the list.
 * updateData stores the new list and fills the adapter at once, and a later filter pass copies
 * that same stored list back in, whatever the typed text. Each row is tagged with its position so
 * one shared click listener can look up the string and pass it on.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import org.tormetec.bibcs4.R

class SearchSuggestionsAdapter(context: Context,
                               private val listener: (String) -> Unit)
    : ArrayAdapter<String>(context, R.layout.search_suggestion, ArrayList()) {

    /**
     * The list last given to updateData. Filtering runs on a worker thread, so it reads this
     * reference and not the adapter's items, which the main thread clears and refills.
     */
    @Volatile
    private var suggestions: List<String> = emptyList()

    private val customFilter = object : Filter() {
        // Ignores the constraint and returns the full stored list.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            val items = suggestions
            results.count = items.size
            results.values = items
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Runs on the main thread, where changing the adapter's items is allowed.
            clear()
            addAll(results.values as List<String>)
            notifyDataSetChanged()
        }
    }

    private val itemClickListener = View.OnClickListener {
        val value = getItem(it.tag as Int)
        // A missing item is passed on as an empty string.
        listener(value ?: "")
    }

    fun updateData(data: List<String>) {
        suggestions = data
        clear()
        addAll(data)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // The tag is reset on every call because convertView may be a recycled row from another
        // position.
        view.tag = position
        view.setOnClickListener(itemClickListener)
        return view
    }

    override fun getFilter(): Filter {
        return customFilter
    }
}
