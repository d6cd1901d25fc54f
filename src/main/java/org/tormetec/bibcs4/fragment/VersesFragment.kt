/*
 * Presents a verse-query screen made of an embedded keyboard panel, a text field placed in the
 * options menu's action view, and a list of past queries. Key buttons and book-name buttons all
 * share one click listener, and that listener edits the field. On each edit, the lowercased text
 * with ";" appended is matched against a regex taken from the arguments, and the result enables or
 * disables the enter key. Entering a query saves it to history in the background, clears the
 * field, hides the panel and then passes the query to the registered listener. The database tasks
 * hold weak references to the fragment and rely on the lateinit views set in onCreateView, which
 * is why onActivityCreated starts them.
 */
package org.tormetec.bibcs4.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.lang.ref.WeakReference

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.VersesHistoryAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.model.History
import org.tormetec.bibcs4.util.showDelayed
import org.tormetec.bibcs4.widget.HidingPanel

/**
 * Fragment to search for and show list of verses
 */
class VersesFragment : Fragment() {

    /**
     * Embedded keyboard input method panel
     */
    private lateinit var eim: HidingPanel
    /**
     * Container for old testament books
     */
    private lateinit var eimBooksOld: LinearLayout
    /**
     * Container for NT books
     */
    private lateinit var eimBooksNew: LinearLayout
    /**
     * Enter button of the EIM
     */
    private lateinit var eimEnter: TextView
    /**
     * Button that clears the query input
     */
    private var versesClear: View? = null
    /**
     * EditText for all search queries
     */
    internal var versesInput: AppCompatEditText? = null
    /**
     * Recycler View for history entries
     */
    private lateinit var historyList: RecyclerView
    /**
     * Regex pattern for validating textInput
     */
    private lateinit var inputValidator: Regex
    /**
     * Labels for the enter key; the text watcher switches between them, and onCreate loads them
     * from resources.
     */
    private lateinit var enterFind: String
    private lateinit var enterError: String
    /**
     * Last scroll position of History list
     */
    private var lastHistoryPosition: Parcelable? = null
    /**
     * Query restored from saved state
     */
    private var lastSearchQuery: String? = null
    /**
     * Listener that handles the entered query
     */
    internal var onSearchQueryEnteredListener: OnVerseQueryEnteredListener? = null

    /**
     * Method that sets listener that is activated when search query is entered
     */
    fun setOnSearchQueryEnteredListener(listener: OnVerseQueryEnteredListener) {
        onSearchQueryEnteredListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputValidator = (arguments?.getString("validator") ?: "").toRegex()
        enterFind = getString(R.string.verses_key_find)
        enterError = getString(R.string.verses_key_error)
        if (savedInstanceState != null) {
            // Held until onCreateOptionsMenu creates the input field, which receives this text and
            // clears the field.
            lastSearchQuery = savedInstanceState.getString(LAST_QUERY_KEY)
        }
        // The input field lives in the menu's action view, so without this onCreateOptionsMenu
        // would not run and versesInput would stay null.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.verses, container, false)

        historyList = view.findViewById(R.id.verses_history)
        with(historyList) {
            layoutManager = LinearLayoutManager(inflater.context)
            addItemDecoration(DividerItemDecoration(inflater.context, DividerItemDecoration.VERTICAL))
            itemAnimator = DefaultItemAnimator()
            // A click copies the record into the input, puts the cursor at its end and focuses it.
            // A delete only starts a background removal from the database, because
            // DeleteHistoryTask does not touch the list itself.
            val adapter = VersesHistoryAdapter(inflater.context,
                    { _, history ->
                        //itemClickListener
                        versesInput?.setText(history.record)
                        versesInput?.setSelection(history.record.length)
                        versesInput?.requestFocus()
                    },
                    { _, history ->
                        //deleteListener
                        DeleteHistoryTask(this@VersesFragment).execute(history)
                    }
            )
            adapter.itemTouchHelper.attachToRecyclerView(historyList)
            this.adapter = adapter
        }
        eim = view.findViewById(R.id.verses_eim)
        eimBooksOld = view.findViewById(R.id.verses_books_old)
        eimBooksNew = view.findViewById(R.id.verses_books_new)
        // Only direct TextView children get the shared listener; book buttons receive it later,
        // when LoadBooksTask creates them.
        val eimKeys = view.findViewById<View>(R.id.verses_eim_keys) as ViewGroup
        (0 until eimKeys.childCount)
                .map { eimKeys.getChildAt(it) }
                .filterIsInstance<TextView>()
                .forEach { it.setOnClickListener(eimClickListener) }
        // Kept so the text watcher can change its label and enabled state.
        eimEnter = view.findViewById(R.id.verses_key_enter)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eim.requestLayout()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Held until LoadHistoryTask has filled the adapter, because a scroll state restored onto
        // an empty list would have no rows to land on.
        lastHistoryPosition = savedInstanceState?.getParcelable(HISTORY_LIST_KEY)
        // Started after onCreateView, so the containers, panel and list these tasks touch are
        // already assigned.
        LoadBooksTask(this).execute()
        LoadHistoryTask(this).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.verses, menu)
        val actionView = menu.findItem(R.id.action_verses).actionView
        val clear = actionView.findViewById<View>(R.id.verses_clear)
        clear.setOnClickListener { _ -> versesInput?.setText("") }
        versesClear = clear
        // When the menu is rebuilt, text and selection are copied from the old field before the
        // watcher is attached, so this restore does not trigger the watcher.
        val savedState = versesInput?.onSaveInstanceState()
        val input = actionView.findViewById<AppCompatEditText>(R.id.verses_input)
        if (savedState != null) {
            input.onRestoreInstanceState(savedState)
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // With empty text the clear button is hidden and enter is disabled but labelled find.
            // For "Jn. 3:16" the test string is "jn. 3:16;". If that matches the validator, enter
            // shows find and is enabled; otherwise it shows the error label and is disabled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    versesClear?.visibility = View.VISIBLE
                    val value = s.toString().toLowerCase()
                    if ("$value;" matches inputValidator) {
                        eimEnter.text = enterFind
                        eimEnter.isEnabled = true
                    } else {
                        eimEnter.text = enterError
                        eimEnter.isEnabled = false
                    }
                } else {
                    versesClear?.visibility = View.GONE
                    eimEnter.text = enterFind
                    eimEnter.isEnabled = false
                }
            }
        })
        // Returning true consumes every touch, so the field's own touch handling never runs and
        // touching only opens the panel.
        input.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (!eim.isOpened) {
                    eim.show()
                }
                return true
            }
        })
        // This is set after the watcher is attached, so a restored query updates the enter key and
        // clear button at once. It is cleared so a later menu rebuild keeps the field's current
        // text.
        if (lastSearchQuery != null) {
            input.setText(lastSearchQuery)
            lastSearchQuery = null
        }
        input.requestFocus()
        versesInput = input
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity?.setTitle(R.string.verses_title)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the history list's layout state and the current query text; onCreate and
        // onActivityCreated read them back.
        outState.putParcelable(HISTORY_LIST_KEY, historyList.layoutManager?.onSaveInstanceState())
        outState.putString(LAST_QUERY_KEY, versesInput?.text?.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reopens the panel whenever the fragment becomes visible again.
        if (!hidden && !eim.isOpened) {
            eim.show()
        }
    }

    //----------------------------------------------------Helper Methods-----------------------------------------------------------//

    /**
     * Tries to close EIM and returns true if successful, otherwise false
     * @return boolean representing whether operation succeeded
     */
    fun tryHideEim(): Boolean {
        // Returns the state from before hiding, so a false result tells the caller the panel was
        // already closed and nothing was done.
        val wasOpened = eim.isOpened
        if (wasOpened) {
            eim.hide()
        }
        return wasOpened
    }

    /**
     * AsyncTask to load book names from database into the EIM containers
     */
    private class LoadBooksTask(fragment: VersesFragment) : AsyncTask<Void, Book, Boolean>() {

        /**
         * Weak reference to owner fragment
         */
        private val fragment = WeakReference<VersesFragment>(fragment)

        /**
         * Runs on the main thread before loading; emptying both containers keeps a repeated load
         * from duplicating buttons.
         */
        override fun onPreExecute() {
            val f = fragment.get()
            if (f != null) {
                f.eimBooksOld.removeAllViews()
                f.eimBooksNew.removeAllViews()
            }
        }

        /**
         * Each publishProgress call carries one book, so only values[0] is read. The button uses
         * ruShortName as its label and the shared key listener, whose fallback branch inserts the
         * label followed by ". ". Books with isOld go to the old container; others, including a
         * null book, go to the new one.
         */
        override fun onProgressUpdate(vararg values: Book?) {
            val f = fragment.get()
            if (f != null) {
                val button = f.layoutInflater.inflate(R.layout.verses_book, f.eimBooksNew, false) as TextView
                button.setOnClickListener(f.eimClickListener)
                val book = values[0]
                button.text = book?.run { ruShortName }
                if (book != null && book.isOld) {
                    f.eimBooksOld.addView(button)
                } else {
                    f.eimBooksNew.addView(button)
                }
            }
        }

        /**
         * A missing fragment or activity makes !! throw, and that exception is caught like a
         * database failure, giving false.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            try {
                with(fragment.get()!!.activity!!) {
                    BibleDatabase.getInstance(this)
                            .bookDao
                            .getBooks().forEach { publishProgress(it) }
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            val f = fragment.get()
            // On failure, shows a message and sends an empty query to the listener, the same
            // signal as the close key.
            if (f != null && !result) {
                Snackbar.make(f.eim, R.string.verses_error_books, Snackbar.LENGTH_SHORT).showDelayed()
                f.onSearchQueryEnteredListener?.onVerseQueryEntered("")
            }
        }
    }

    /**
     * AsyncTask to load user history from database
     */
    private class LoadHistoryTask(fragment: VersesFragment) : AsyncTask<Void, Void, MutableList<History>?>() {

        /**
         * Weak reference to owner fragment
         */
        private val fragment = WeakReference<VersesFragment>(fragment)

        /**
         * Any failure, including a detached fragment, yields null, which onPostExecute reports
         * with a message.
         */
        override fun doInBackground(vararg params: Void?): MutableList<History>? {
            try {
                with(fragment.get()!!.activity!!) {
                    return BibleDatabase.getInstance(this)
                            .historyDao
                            .getHistory().toMutableList()
                }
            } catch (e: Exception) {
                return null
            }
        }

        override fun onPostExecute(result: MutableList<History>?) {
            super.onPostExecute(result)
            val f = fragment.get()
            if (f != null) {
                if (result != null) {
                    with(f.historyList) {
                        (adapter as VersesHistoryAdapter).updateData(result)
                        scheduleLayoutAnimation()
                        // Restores the scroll position saved before recreation, now that rows
                        // exist. Clearing it afterwards keeps later reloads from jumping back.
                        layoutManager?.onRestoreInstanceState(f.lastHistoryPosition)
                        f.lastHistoryPosition = null
                    }
                } else {
                    Snackbar.make(f.eim, R.string.verses_error_history, Snackbar.LENGTH_SHORT).showDelayed()
                }
            }
        }
    }

    /**
     * AsyncTask to add a new history entry to database
     */
    internal class AddHistoryTask(fragment: VersesFragment) : AsyncTask<String, Void, History?>() {

        /**
         * Weak reference to owner fragment
         */
        private val fragment = WeakReference<VersesFragment>(fragment)

        /**
         * Calls deleteHistory with the same text before inserting, so a repeated query is stored
         * once. The new row's id comes from the insert.
         */
        override fun doInBackground(vararg params: String): History? {
            try {
                with(fragment.get()!!.activity!!) {
                    val historyDao = BibleDatabase.getInstance(this).historyDao
                    historyDao.deleteHistory(params[0])
                    val newHistory = History(params[0])
                    newHistory.id = historyDao.insertHistory(newHistory)
                    return newHistory
                }
            } catch (e: Exception) {
                return null
            }
        }

        override fun onPostExecute(result: History?) {
            super.onPostExecute(result)
            val f = fragment.get()
            // Ignored when saving failed or the fragment is gone; otherwise the adapter's
            // addUniqueItem decides how the entry joins the list.
            if (f != null && result != null) {
                (f.historyList.adapter as VersesHistoryAdapter).addUniqueItem(result)
            }
        }

    }

    /**
     * AsyncTask to delete a history entry from database
     */
    private class DeleteHistoryTask(fragment: VersesFragment) : AsyncTask<History, Void, Boolean>() {

        /**
         * Weak reference to owner fragment
         */
        private val fragment = WeakReference<VersesFragment>(fragment)

        /**
         * Deletes only in the database; the Boolean result has no onPostExecute and is not used.
         */
        override fun doInBackground(vararg params: History): Boolean {
            try {
                with(fragment.get()!!.activity!!) {
                    BibleDatabase.getInstance(this)
                            .historyDao
                            .deleteHistory(params[0])
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Listener that is triggered, when query is entered in the keyboard
     */
    interface OnVerseQueryEnteredListener {

        /**
         * Method that is called, when query is entered
         * @param query verbatim complete entered query
         */
        fun onVerseQueryEntered(query: String)
    }

    //----------------------------------------------------Anonymous Instances-----------------------------------------------------------//

    /**
     * Button click listener for EIM keyboard
     */
    private val eimClickListener = object : View.OnClickListener {
        // Dispatches by view id. Digit and punctuation keys insert their label, space inserts " ",
        // close and hide act on the panel, and any other view, such as a book button, inserts its
        // label followed by ". ".
        override fun onClick(view: View) {

            /**
             * Inserts text in the textInput
             * @param value text to insert
             */
            fun insert(value: CharSequence) {
                // Inserts at selectionStart without replacing a selected range.
                versesInput?.apply {
                    text?.insert(selectionStart, value)
                }
            }

            when (view.id) {
                R.id.verses_key_enter -> {
                    versesInput?.apply {
                        // Inside apply, isEnabled is the input field's flag, not the enter key's;
                        // the enter key's own disabled state already blocks clicks.
                        if (isEnabled) {
                            val enteredQuery = text?.toString() ?: ""
                            if (enteredQuery.isNotEmpty()) {
                                // The query is copied before the field is cleared. It reaches the
                                // listener 500 ms after hiding starts, through the panel's
                                // postDelayed. An empty query reopens the panel instead.
                                AddHistoryTask(this@VersesFragment).execute(enteredQuery)
                                versesInput?.setText("")
                                eim.hide()
                                eim.postDelayed({
                                    onSearchQueryEnteredListener?.onVerseQueryEntered(enteredQuery)
                                }, 500)
                            } else {
                                eim.show()
                            }
                        }
                    }
                }
                R.id.verses_key_delete -> {
                    versesInput?.apply {
                        if (isEnabled) {
                            val start = selectionStart
                            val value = text.toString()
                            // -999 marks that the cursor does not follow a dot, meaning no book
                            // abbreviation ends here.
                            var last = -999
                            if (start > 1 && value.subSequence(start - 2, start) == ". ") {
                                last = start - 2
                            } else if (start > 0 && value.subSequence(start - 1, start) == ".") {
                                last = start - 1
                            }
                            if (last != -999) {
                                // Walks back to the previous separator or the text start. For
                                // "3:16; Mt. " with the cursor at 10, last starts at 8 and stops
                                // at the space at 5. delete(6, 10) then leaves "3:16; ", removing
                                // the whole book token.
                                while (last > -1 && !" ;,-:".contains(value[last])) {
                                    last--
                                }
                                text?.delete(last + 1, start)
                            } else if (start > 0) {
                                // Otherwise removes one character before the cursor; at position 0
                                // nothing is deleted.
                                text?.delete(start - 1, start)
                            }
                        }
                    }
                }
                R.id.verses_key_close -> {
                    eim.hide()
                    // Tells the listener an empty query was entered, the same signal sent when
                    // loading books fails.
                    onSearchQueryEnteredListener?.onVerseQueryEntered("")
                }
                R.id.verses_key_hide -> {
                    eim.hide()
                }
                R.id.verses_key_1,
                R.id.verses_key_2,
                R.id.verses_key_3,
                R.id.verses_key_4,
                R.id.verses_key_5,
                R.id.verses_key_6,
                R.id.verses_key_7,
                R.id.verses_key_8,
                R.id.verses_key_9,
                R.id.verses_key_0,
                R.id.verses_key_minus,
                R.id.verses_key_comma,
                R.id.verses_key_colon,
                R.id.verses_key_semic -> {
                    // These keys insert their own label, so the layout text decides what is typed.
                    insert((view as TextView).text)
                }
                R.id.verses_key_space -> insert(" ")
                else -> insert(String.format("%s. ", (view as TextView).text))
            }
        }
    }

    //----------------------------------------------------Static Constructor and Companions-----------------------------------------------------------//
    companion object {

        /**
         * Bundle keys used by onSaveInstanceState and read back in onCreate and onActivityCreated.
         */
        private val HISTORY_LIST_KEY = "historyList"

        private val LAST_QUERY_KEY = "lastQuery"

        /**
         * Creates Fragment for 'Verses' tab
         * @param validator regex pattern for validating entered queries
         * @return new fragment instance
         */
        fun newInstance(validator: String): VersesFragment {
            val result = VersesFragment()
            val args = Bundle()
            // Passed in arguments so it survives fragment recreation; onCreate compiles it into
            // inputValidator.
            args.putString("validator", validator)
            result.arguments = args
            return result
        }
    }
}
