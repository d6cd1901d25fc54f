/*
 * Splits books into two pager pages by isOld, index 0 for old and 1 for new, each page showing a
 * grid RecyclerView backed by a ContentsBookAdapter. instantiateItem builds a page and records its
 * list; setData refills every recorded list and then applies any pending scroll state.
 * restoreInstanceState only stores that state, so it takes effect on the next setData call after
 * the page's list exists.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Book

/**
 * Adapter for different pages of Contents tab of Bible
 *
 * @param context               context for inflation
 * @param callback              callback to receive book from each page
 */
class ContentsPageAdapter(private val context: Context, private val callback: (Book) -> Unit) : PagerAdapter() {

    /**
     * Indexed by page, holding null until instantiateItem creates that page.
     */
    private val lists = arrayOfNulls<RecyclerView>(2)
    private var data = arrayOf<List<Book>>(emptyList(), emptyList())

    /**
     * Layout manager state waiting to be applied, set by restoreInstanceState and cleared once
     * setData uses it, so later updates don't reset the scroll.
     */
    private val lastPositions = arrayOfNulls<Parcelable>(2)

    /**
     * Populate contents pages with data
     *
     * @param books a list of book models
     */
    fun setData(books: List<Book>) {
        val old = mutableListOf<Book>()
        val new = mutableListOf<Book>()
        books.forEach { book ->
            if (book.isOld) {
                old.add(book)
            } else {
                new.add(book)
            }
        }
        // Array order must match page indexes, because getPageTitle and instantiateItem both use 0
        // for old and 1 for new.
        data = arrayOf(old, new)

        // Pages not yet instantiated are skipped; they read data[page] when created, and their
        // pending state stays stored.
        lists.forEachIndexed { index, list ->
            if (list != null && list.adapter != null) {
                val adapter = list.adapter as ContentsBookAdapter
                adapter.updateData(data[index])
                list.scheduleLayoutAnimation()
                lastPositions[index].let { state ->
                    if (state != null) {
                        list.layoutManager?.onRestoreInstanceState(state)
                        lastPositions[index] = null
                    }
                }
            }
        }
    }

    /**
     * Save pages bundle state
     *
     * @param bundle            given bundle
     */
    fun saveInstanceState(bundle: Bundle) {
        // Keys "old" and "new" must match those read in restoreInstanceState.
        bundle.putParcelable("old", lists[0]?.layoutManager?.onSaveInstanceState())
        bundle.putParcelable("new", lists[1]?.layoutManager?.onSaveInstanceState())
    }

    /**
     * Restore pages state from bundle
     *
     * @param bundle            given bundle
     */
    fun restoreInstanceState(bundle: Bundle?) {
        if (bundle != null) {
            lastPositions[0] = bundle.getParcelable("old")
            lastPositions[1] = bundle.getParcelable("new")
        }
    }

    override fun instantiateItem(container: ViewGroup, page: Int): View {
        val view = LayoutInflater.from(context).inflate(R.layout.contents_page, container, false)
        val list: RecyclerView = view.findViewById(R.id.list)
        list.layoutManager = GridLayoutManager(context, context.resources.getInteger(R.integer.contents_list_columns))
        list.itemAnimator = DefaultItemAnimator()
        // Seeds the page from the current data, so setData called before the page exists still
        // shows its books.
        list.adapter = ContentsBookAdapter(context, callback).apply { updateData(data[page]) }
        lists[page] = list
        container.addView(view)
        return view
    }

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> context.getString(R.string.contents_header_old)
        1 -> context.getString(R.string.contents_header_new)
        else -> ""
    }

    override fun destroyItem(container: ViewGroup, page: Int, obj: Any) = container.removeView(obj as View)

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    /**
     * Always 2, taken from the array size rather than the data.
     */
    override fun getCount() = lists.size
}
