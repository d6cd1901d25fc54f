/*
 * Shows the books in a tabbed pager and loads them from the database on a background task, with a
 * progress view while loading and a retry snackbar if loading fails. Tapping a book opens a
 * chapter selection dialog, and the chosen book and chapter are passed on to the registered
 * listener. The view fields are set in onCreateView, and the adapter is created in
 * onActivityCreated before reload runs, because the task's onPostExecute casts pages.adapter to
 * ContentsPageAdapter.
 */
package org.tormetec.bibcs4.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.ContentsPageAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.util.showDelayed

/**
 * The tag is used both to show the dialog and to find it again later, so that its listener can be
 * attached once more.
 */
private const val TAG_SELECT_CHAPTER_DIALOG = "SELECT_CHAPTER_DIALOG"

/**
 * Books contents fragment
 */
class ContentsFragment : Fragment() {

    /**
     * Book selection listener
     */
    interface OnBookSelectedListener {
        fun onBookSelected(book: Int, chapter: Int)
    }

    private lateinit var pages: ViewPager
    private lateinit var progress: View
    private var snackbar: Snackbar? = null
    /**
     * If no listener is set, chapter selections are dropped silently.
     */
    private var onBookSelectedListener: OnBookSelectedListener? = null

    fun setOnBookSelectedListener(listener: OnBookSelectedListener) {
        onBookSelectedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contents, container, false).also {
            pages = it.findViewById(R.id.contents_pages)
            progress = it.findViewById(R.id.contents_progress)
            val layout = it.findViewById<TabLayout>(R.id.contents_tabs)
            layout.setupWithViewPager(pages)
            setHasOptionsMenu(true)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val chapterSelectionListener: (Int, Int) -> Unit = { book, chapter ->
            onBookSelectedListener?.onBookSelected(book, chapter)
        }
        val onBookClicked: (Book) -> Unit = {
            SelectContentsChapterDialog
                .newInstance(it)
                .apply {
                    setOnChapterSelectedListener(chapterSelectionListener)
                }.show(fragmentManager!!, TAG_SELECT_CHAPTER_DIALOG)
        }
        // The adapter restores its own state from the saved bundle, and onSaveInstanceState writes
        // that state back through the same adapter.
        pages.adapter = ContentsPageAdapter(activity!!, onBookClicked).apply {
            restoreInstanceState(savedInstanceState)
        }
        // The dialog's listener is set only through a setter. A dialog found again by its tag,
        // after the fragment is recreated, gets the current lambda here.
        fragmentManager?.findFragmentByTag(TAG_SELECT_CHAPTER_DIALOG)?.let {
            (it as SelectContentsChapterDialog).setOnChapterSelectedListener(chapterSelectionListener)
        }
        // Page index 1 is selected every time this runs, after the adapter state has been
        // restored.
        pages.currentItem = 1
        reload()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity?.setTitle(R.string.contents_title)
    }

    /**
     * The error snackbar is indefinite, so it is dismissed here; otherwise it would stay over
     * whatever replaces this hidden fragment.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    /**
     * Each call starts a new task. Calls made while a load is still running are not merged.
     */
    internal fun reload() {
        LoadBooksTask(this@ContentsFragment).execute()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        (pages.adapter as ContentsPageAdapter).saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * The fragment is held weakly so that a running task does not keep it alive. The UI callbacks
     * do nothing once it has been collected.
     */
    private class LoadBooksTask(fragment: ContentsFragment) :
            AsyncTask<Void, Void, List<Book>?>() {
        private val fragment = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            fragment.get()?.apply {
                snackbar = null
                progress.visibility = View.VISIBLE
            }
        }

        /**
         * Any exception gives null, including one from the !! calls when the fragment or activity
         * is gone. onPostExecute treats null as a load error.
         */
        override fun doInBackground(vararg params: Void?): List<Book>? {
            return try {
                BibleDatabase.getInstance(fragment.get()!!.activity!!).bookDao.getBooks()
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: List<Book>?) {
            super.onPostExecute(result)
            fragment.get()?.apply {
                progress.visibility = View.GONE
                if (result != null) {
                    val adapter = (pages.adapter as ContentsPageAdapter)
                    adapter.setData(result)
                } else {
                    snackbar = Snackbar.make(pages, R.string.contents_error,
                            Snackbar.LENGTH_INDEFINITE).apply {
                        // Retry calls reload, which starts a new task and shows the progress view
                        // again.
                        setAction(R.string.action_retry) { reload() }
                        showDelayed()
                    }
                }
            }
        }
    }
}
