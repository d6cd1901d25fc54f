/*
 * Shows a book's chapters in a five-column grid dialog and, when Accept is pressed, passes the
 * book's ordinal and the chosen chapter to a listener. newInstance puts the ordinal and chapter
 * count into the arguments. onCreateDialog builds only the grid and buttons. The adapter is
 * created later in onActivityCreated from the chapter count, so the adapter casts below depend on
 * that call having run. Scroll position and adapter state are saved and restored through the
 * instance-state bundle, but the listener is a plain field and must be set again on a recreated
 * fragment.
 */
package org.tormetec.bibcs4.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.SelectContentsChapterAdapter
import org.tormetec.bibcs4.model.Book

/**
 * Dialog fragment used for showing and selecting this book's chapters
 */
class SelectContentsChapterDialog : AppCompatDialogFragment() {
    //Views
    private lateinit var list: RecyclerView
    //Listeners
    private var listener: OnChapterSelectedListener? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_chapter, null, false)
        list = view.findViewById(R.id.list)
        list.layoutManager = GridLayoutManager(activity, 5)
        list.itemAnimator = DefaultItemAnimator()
        // context!! throws if the fragment is not attached when the dialog is built.
        return AlertDialog.Builder(context!!)
            .setTitle(R.string.contents_select_chapter)
            .setView(view)
            .setPositiveButton(R.string.action_accept) { _, _ ->
                listener?.let {
                    // With no arguments the ordinal falls back to 0.
                    val bookOrd = arguments?.getInt("bookOrd") ?: 0
                    // The adapter reports the chosen chapter; this cast relies on
                    // onActivityCreated having already set a SelectContentsChapterAdapter.
                    val selectedChapter = (list.adapter as SelectContentsChapterAdapter).selectedChapter
                    it.onChapterSelected(bookOrd, selectedChapter)
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .setCancelable(true)
            .create()
    }

    fun setOnChapterSelectedListener(listener: OnChapterSelectedListener) {
        this.listener = listener
    }

    /**
     * Wraps a lambda in the interface so callers can pass either form; a later call replaces the
     * earlier listener.
     */
    fun setOnChapterSelectedListener(listener: (Int, Int) -> Unit) {
        this.listener = object : OnChapterSelectedListener {
            override fun onChapterSelected(book: Int, chapter: Int) {
                listener(book, chapter)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bookSize = arguments?.getInt("bookSize") ?: 0
        // A missing bookSize gives an adapter built with size 0.
        list.adapter = SelectContentsChapterAdapter(context!!, bookSize)
        list.scheduleLayoutAnimation()
        // On a first creation savedInstanceState is null, so both restore calls receive null.
        list.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable("list"));
        (list.adapter as SelectContentsChapterAdapter).onRestoreInstanceState(savedInstanceState?.getParcelable("adapter"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("list", list.layoutManager?.onSaveInstanceState())
        // This cast throws if the adapter was never set, for example when state is saved before
        // onActivityCreated.
        outState.putParcelable("adapter", (list.adapter as SelectContentsChapterAdapter).onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    interface OnChapterSelectedListener {
        fun onChapterSelected(book: Int, chapter: Int)
    }

    //**********************************//
    //*           Static API           *//
    //**********************************//
    companion object {
        fun newInstance(book: Book): SelectContentsChapterDialog {
            return SelectContentsChapterDialog().apply {
                arguments = Bundle().apply {
                    putInt("bookOrd", book.ord)
                    putInt("bookSize", book.size)
                }
            }
        }
    }
}
