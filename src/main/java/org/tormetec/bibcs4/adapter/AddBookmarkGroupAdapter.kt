/*
 * Feeds a list of BookmarkGroup entries to a spinner, showing each group's name in both the closed
 * field and the drop-down list. The other overrides all read entries through getItem, so a null
 * entry becomes a fresh BookmarkGroup() instead of causing a null dereference.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.BookmarkGroup

/**
 * Adapter to populate bookmark group selector
 *
 */
class AddBookmarkGroupAdapter(context: Context, data: List<BookmarkGroup>) :
    ArrayAdapter<BookmarkGroup?>(context, R.layout.simple_spinner_item, data) {

    //Layout Inflater
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItem(position: Int): BookmarkGroup {
        return super.getItem(position) ?: BookmarkGroup()
    }

    /**
     * Reuses the recycled view only when it is a TextView, otherwise inflates a new one, so the
     * later cast and text assignment cannot fail on a foreign view type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        @Suppress("NAME_SHADOWING")
        val convertView = (convertView as? TextView)
            ?: layoutInflater.inflate(R.layout.simple_spinner_item, parent, false) as TextView
        convertView.text = getItem(position).name
        return convertView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        @Suppress("NAME_SHADOWING")
        val convertView = (convertView as? TextView)
            ?: layoutInflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false) as TextView
        convertView.text = getItem(position).name
        return convertView
    }

    /**
     * The spinner's selected item id is the group's own id, not its position in the list.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }
}
