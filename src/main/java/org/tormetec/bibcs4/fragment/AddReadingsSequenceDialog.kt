/*
 * Lets the user pick books and a chapters-per-day split, then turns them into a ReadingsSequence
 * for a reading plan. onActivityCreated restores saved list and adapter state and starts
 * LoadBooksTask, which shows a progress view, loads books from BibleDatabase on a thread pool, and
 * either fills the adapter and reapplies the scroll position or dismisses the dialog when loading
 * fails. The split field is held within MIN_CPD..MAX_CPD by a text watcher and two step buttons.
 * On accept, every chapter of every selected book gets a day number from a running chapter count
 * divided by the split, and the listener receives the plan id, the sequence and a map from book
 * ord to short name.
 */
package org.tormetec.bibcs4.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.AddReadingsSequenceBookAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.model.ReadingsSequence

/**
 * Lowest chapters-per-day value, also used when the field does not hold a number.
 */
private const val MIN_CPD = 1

/**
 * Highest chapters-per-day value the field and buttons allow.
 */
private const val MAX_CPD = 3

class AddReadingsSequenceDialog : AppCompatDialogFragment() {

    companion object {
        fun newInstance(planId: Long): AddReadingsSequenceDialog {
            val fragment = AddReadingsSequenceDialog()
            val args = Bundle().apply {
                putLong("planId", planId)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private var listener: OnSequenceAddedListener? = null
    /**
     * Scroll state kept until the books arrive: onActivityCreated applies it to a still empty
     * list, so onPostExecute applies it again once data is in and then clears it.
     */
    private var lastPosition: Parcelable? = null

    //References to UI elements
    private lateinit var progress: View
    private lateinit var list: RecyclerView
    private lateinit var splitBy: EditText

    fun setOnSequenceAddedListener(listener: OnSequenceAddedListener) {
        this.listener = listener
    }

    /**
     * Empty or non-numeric text reads as MIN_CPD, so "" or "-" counts as 1.
     */
    private val currentSplit: Int
        get() = splitBy.text.toString().toIntOrNull() ?: MIN_CPD

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_add_readings_sequence, null, false)
        //Progress
        progress = dialogView.findViewById(R.id.add_readings_sequence_progress)
        //List
        list = dialogView.findViewById(R.id.add_readings_sequence_books)!!
        list.itemAnimator = DefaultItemAnimator()
        list.adapter = AddReadingsSequenceBookAdapter(context!!)
        //Split by
        splitBy = dialogView.findViewById(R.id.add_readings_sequence_split_by)!!
        splitBy.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Out-of-range input is replaced, e.g. typing "5" becomes "3" and "0" becomes "1";
                // setText fires this watcher again, which then sees a valid value and stops.
                val split = currentSplit
                if (split < MIN_CPD) {
                    splitBy.setText(MIN_CPD.toString())
                }
                if (split > MAX_CPD) {
                    splitBy.setText(MAX_CPD.toString())
                }
                // Moves the cursor to the end, since setText would otherwise leave it at the
                // start.
                splitBy.setSelection(splitBy.text.length)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        //Split lower
        dialogView.findViewById<View>(R.id.add_readings_sequence_split_left).setOnClickListener {
            // Steps down by one, never below MIN_CPD.
            val split = currentSplit
            if (split > MIN_CPD) {
                splitBy.setText((split - 1).toString())
            }
        }
        //Split higher
        dialogView.findViewById<View>(R.id.add_readings_sequence_split_right).setOnClickListener {
            // Steps up by one, never above MAX_CPD.
            val split = currentSplit
            if (split < MAX_CPD) {
                splitBy.setText((split + 1).toString())
            }
        }
        return context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(R.string.readings_sequence_add)
                .setView(dialogView)
                .setPositiveButton(R.string.action_accept) { _, _ ->
                    listener?.let { listener ->
                        val adapter = list.adapter as AddReadingsSequenceBookAdapter
                        val books = adapter.selectedBooks
                        val split = currentSplit
                        var index = 0
                        // Day numbers continue across books: with split 2 and books of 3 and 2
                        // chapters, indexes 0..4 give days 0,0,1,1,2.
                        val sequence = ReadingsSequence().apply {
                            for (book in books) {
                                for (chapter in 1..book.size) {
                                    add(book.ord, chapter, index++ / split)
                                }
                            }
                        }
                        // Falls back to plan id 0 only when the arguments bundle is absent.
                        val planId = arguments?.getLong("planId") ?: 0L
                        // Keyed by book ord, the same value passed to add, so the listener can
                        // name each book in the sequence.
                        val bookNames = books.associate { it.ord to it.ruShortName }
                        listener.onSequenceAdded(planId, sequence, bookNames)
                    }
                }
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
        }!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Saved state exists only when the dialog is being recreated; a fresh dialog skips
        // restoring.
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getParcelable("list")
            list.layoutManager?.onRestoreInstanceState(lastPosition)
            (list.adapter as AddReadingsSequenceBookAdapter)
                .onRestoreInstanceState(savedInstanceState.getParcelable("adapter"))
        }
        // Books are reloaded every time the activity is created, including after recreation.
        LoadBooksTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("list", list.layoutManager?.onSaveInstanceState())
        outState.putParcelable(
            "adapter",
            (list.adapter as AddReadingsSequenceBookAdapter).onSaveInstanceState()
        )
        super.onSaveInstanceState(outState)
    }

    private class LoadBooksTask(fragment: AddReadingsSequenceDialog) :
        AsyncTask<Void?, Void?, List<Book>>() {

        /**
         * A weak reference keeps the task from holding the dialog; each callback reads it again
         * and skips work if it is gone.
         */
        private val fragment = WeakReference(fragment)

        override fun onPreExecute() {
            fragment.get()?.progress?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): List<Book>? {
            return try {
                // Any exception here, including a gone fragment or activity hitting !!, turns into
                // a null result.
                fragment.get()!!.activity!!.run {
                    BibleDatabase.getInstance(this).bookDao.getBooks()
                }
            } catch (e: Exception) {
                null
            }

        }

        override fun onPostExecute(result: List<Book>?) {
            fragment.get()?.run {
                progress.visibility = View.GONE
                // A null result means loading failed, and the dialog is dismissed.
                result?.let { data ->
                    val adapter = list.adapter as AddReadingsSequenceBookAdapter
                    adapter.updateData(data)
                    list.scheduleLayoutAnimation()
                    list.layoutManager?.onRestoreInstanceState(lastPosition)
                    lastPosition = null
                } ?: dialog?.dismiss()
            }

        }
    }

    /**
     * Receives the built sequence together with the plan it belongs to and the short names of the
     * books it uses.
     */
    interface OnSequenceAddedListener {
        fun onSequenceAdded(planId: Long, sequence: ReadingsSequence, bookNames: Map<Int, String>)
    }
}
