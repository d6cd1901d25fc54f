/*
 * Provides a search screen where text typed on a custom on-screen keyboard is looked up in the
 * indexer database, with matching lines shown in a list and completions offered for the last word
 * being typed. The list and keyboard are built in onCreateView, but the text input exists only
 * once onCreateOptionsMenu runs, so listeners reach it through a nullable field. Submitting from
 * the keyboard starts SearchTextTask, and each change of the last word starts LoadSuggestionsTask.
 * Both tasks hold the fragment through a WeakReference and hand results back on the UI thread.
 * Input text, last query, list position and keyboard state are saved on rotation and restored at
 * different lifecycle steps.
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
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import indexer.CsEncode

import java.lang.ref.WeakReference

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.SearchResultAdapter
import org.tormetec.bibcs4.adapter.SearchSuggestionsAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.LineCode
import org.tormetec.bibcs4.model.SearchResult
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.animateAppear
import org.tormetec.bibcs4.util.animateDisappear
import org.tormetec.bibcs4.util.loadSingleCsLine
import org.tormetec.csim.CSimEditText
import org.tormetec.csim.CSimIndicator
import org.tormetec.csim.CSimKeyboard

class SearchFragment : Fragment() {

    private lateinit var progress: View
    private lateinit var empty: View
    private lateinit var list: RecyclerView

    private lateinit var keyboard: CSimKeyboard
    /**
     * Null until onCreateOptionsMenu inflates the action view, so keyboard callbacks and tasks
     * must tolerate its absence.
     */
    private var searchInput: CSimEditText? = null
    private var searchClear: View? = null

    //Saved state
    private var lastInput: String? = null
    /**
     * Text of the last submitted search; it is saved and re-run after restore, so results reappear
     * without a new submit.
     */
    private var lastQuery: String? = null
    /**
     * Scroll state taken from the saved bundle; it is applied by the next SearchTextTask result
     * and then cleared, so later searches start from the top.
     */
    private var lastListPosition: Parcelable? = null
    /**
     * Only ever set to false, when the saved state says the keyboard was closed;
     * onCreateOptionsMenu consumes it and resets it to null.
     */
    private var lastOpenState: Boolean? = null

    /**
     * Besides forwarding clicks, its non-null value tells SearchTextTask that the fragment is
     * attached and the search may proceed.
     */
    private var onSearchResultsAvailableListener: OnSearchResultsAvailableListener? = null

    // Autocomplete Suggestions
    private var lastSuggestionsRequest: String = ""
    /**
     * The suggestion lookup in flight, kept so it can be cancelled when a newer last word replaces
     * it.
     */
    private var suggestionsLoadTask: LoadSuggestionsTask? = null


    fun setOnSearchResultsAvailableListener(listener: OnSearchResultsAvailableListener) {
        this.onSearchResultsAvailableListener = listener
    }

    /**
     * Range of the last word (everything after the last word separator)
     */
    private val CharSequence.lastWordRange: IntRange
        get() = lastIndexOfAny(CsEncode.DELIMITERS.toCharArray()) + 1 until length

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.search, container, false)
        progress = view.findViewById(R.id.search_progress)
        empty = view.findViewById(R.id.search_empty)
        list = view.findViewById(R.id.search_list)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.addItemDecoration(DividerItemDecoration(inflater.context, DividerItemDecoration.VERTICAL))
        list.itemAnimator = DefaultItemAnimator()
        val typeface = OptionsManager.currentCsFont(inflater.context)
        // The list position is ignored; only the result's line code and coordinates are passed on.
        val onSearchResultClicked: (Int, SearchResult) -> Unit = { _, result ->
            onSearchResultsAvailableListener?.onSearchResultClicked(result.code, result.coords)
        }
        list.adapter = SearchResultAdapter(inflater.context, typeface, onSearchResultClicked)

        //Initialize keyboard
        keyboard = view.findViewById(R.id.search_keyboard)
        keyboard.attachIndicator(view.findViewById<CSimIndicator>(R.id.search_indicator))
        // Whenever the keyboard opens or closes, the suggestion dropdown is resized to the current
        // list height so it covers the results area.
        keyboard.setOnStateChangedListener {
            searchInput?.let {
                it.dropDownHeight = list.height
            }
        }
        // A blank submit clears the list and hides the empty view instead of querying; otherwise a
        // SearchTextTask runs with the current text.
        keyboard.setOnSubmitListener {
            searchInput?.let {
                this.lastQuery = "${it.text}"
                if (this.lastQuery.isNullOrBlank()) {
                    if (empty.visibility == View.VISIBLE)
                        empty.animateDisappear()
                    with(list.adapter as SearchResultAdapter) {
                        //Clear results
                        updateData(emptyList())
                    }
                } else {
                    // The thread pool executor lets searches run alongside suggestion lookups
                    // instead of waiting in AsyncTask's default serial queue.
                    SearchTextTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "${it.text}")
                }
            }
        }

        // Only the input text and list position are restored here; the saved query is re-run in
        // onActivityCreated.
        if (savedInstanceState != null) {
            //Restore saved state
            this.lastInput = savedInstanceState.getString("lastInput")
            this.lastListPosition = savedInstanceState.getParcelable("searchList")
        }
        setHasOptionsMenu(true)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            val lastQuery = savedInstanceState.getString("lastQuery")
            if (lastQuery != null) {
                this.lastQuery = lastQuery
                SearchTextTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastQuery)
            }
        }
        // The default of true means a bundle without the key is treated as an open keyboard, so
        // only an explicitly closed keyboard is recorded.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("keyboardOpen", true))
            lastOpenState = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("searchList", list.layoutManager?.onSaveInstanceState())
        outState.putString("lastInput", "${searchInput?.text}")
        outState.putString("lastQuery", lastQuery)
        outState.putBoolean("keyboardOpen", keyboard.isOpen)
        super.onSaveInstanceState(outState)
    }

    /**
     * Applies the currently selected font to the search results
     */
    fun notifyFontChanged() {
        // The font may change before the view exists, hence the isInitialized check on the
        // lateinit list.
        activity?.let { activity ->
            if (this@SearchFragment::list.isInitialized) {
                with(list.adapter as SearchResultAdapter) {
                    font = OptionsManager.currentCsFont(activity)
                }
            }
        }
    }

    /**
     * Returns true only when the keyboard was open and has just been closed, so a caller can tell
     * whether anything happened.
     */
    fun tryHideKeyboard(): Boolean =
            if (keyboard.isOpen) {
                keyboard.close()
                true
            } else
                false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
        val actionSearch = menu.findItem(R.id.action_search)
        val actionView = actionSearch.actionView
        searchClear = actionView.findViewById<View>(R.id.search_clear).apply {
            setOnClickListener { searchInput?.run { setText("") } }
        }
        // When the menu is rebuilt, the old input's state is captured before the field is
        // replaced, then restored into the new view.
        val searchInputState = searchInput?.onSaveInstanceState()
        searchInput = actionView.findViewById<CSimEditText>(R.id.search_input).apply {
            searchInputState?.let {
                onRestoreInstanceState(it)
            }
            // A chosen suggestion replaces only the last word; for example, if the last delimiter
            // is at index 3 the range starts at 4, and a 5-character suggestion puts the cursor at
            // 9.
            activity?.let { act ->
                setAdapter(SearchSuggestionsAdapter(act) { newValue ->
                    if (!newValue.isBlank()) {
                        val cursorPosition = text.lastWordRange.first + newValue.length
                        setText(text.replaceRange(text.lastWordRange, newValue))
                        setSelection(cursorPosition)
                        dismissDropDown()
                    }
                })
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                // The clear button is shown only for non-empty text; a lookup starts only when the
                // last word differs from the previously requested one, so edits to earlier words
                // trigger no request.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    searchClear?.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE

                    val newLastWord = s.substring(s.lastWordRange)
                    if (newLastWord != lastSuggestionsRequest) {
                        // A running lookup is cancelled when the last word changes, so a slow
                        // answer for an older word cannot overwrite the suggestions.
                        suggestionsLoadTask?.cancel(true)
                        lastSuggestionsRequest = newLastWord
                        val newTask = LoadSuggestionsTask(this@SearchFragment)
                        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newLastWord)
                        suggestionsLoadTask = newTask
                    }
                }

            })
            // Saved text is applied once and then dropped, so a later menu rebuild does not
            // overwrite what the user typed since.
            lastInput?.let {
                setText(it)
                lastInput = null
            }
            keyboard.attachInputView(this)
            requestFocus()
            // closeInstantly restores a closed keyboard without animation; resetting the flag
            // keeps later menu rebuilds from closing it again.
            if (lastOpenState == false) {
                keyboard.closeInstantly()
                lastOpenState = null
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity?.setTitle(R.string.search_title)
    }

    /**
     * Fragment's callback interface
     */
    interface OnSearchResultsAvailableListener {

        fun onSearchResultClicked(code: LineCode, coords: String)

    }

    /**
     * The WeakReference lets the fragment be collected while a search is still running; each step
     * checks get() before touching views.
     */
    class SearchTextTask(fragment: SearchFragment) : AsyncTask<String, Void, List<SearchResult>>() {

        private val fragment = WeakReference<SearchFragment>(fragment)

        override fun onPreExecute() {
            fragment.get()?.run {
                progress.visibility = View.VISIBLE
            }
        }

        /**
         * Any exception, or a fragment already released, yields an empty result list rather than
         * an error.
         */
        override fun doInBackground(vararg params: String?): List<SearchResult> {
            try {
                fragment.get()?.let { fragment ->
                    //Wait till fragment attaches to activity
                    while (fragment.onSearchResultsAvailableListener == null)
                        Thread.sleep(500L)
                    val metadata = BibleDatabase.getInstance(fragment.activity!!).bookDao.getMetadata()
                    val indexerDao = BibleDatabase.getInstance(fragment.activity!!).indexerDao
                    // Matches the title prefix that is stripped from line text further down.
                    val pattern = "\\(За\\?.*?\\.\\) ".toRegex()

                    //Convert text words to spells IDs, separating short words
                    val words =
                            (params[0] ?: "").split(" ".toRegex())
                                    .map(CsEncode::encodeWord)
                                    .map(CsEncode::replaceTitles)
                                    .mapNotNull(indexerDao::selectSpell)
                    // Spells of at most 2 characters are used only for highlighting, and only the
                    // first 8 longer ones filter lines; for example, 10 long words search by the
                    // first 8.
                    val (shortWords, longWords) =
                            words.partition { it.spell.length <= 2 }.let { Pair(it.first.map { it.id }, it.second.take(8).map { it.id }) }


                    //Search for lines fulfilling long words selection
                    val searchResults = indexerDao.searchText(*longWords.toLongArray())

                    //Load full line text from Bible
                    searchResults.forEach {
                        it.text = loadSingleCsLine(fragment.activity!!, it.code)
                    }
                    //Construct coordinates
                    searchResults.forEach {
                        it.coords = metadata.constructRuLineCoords(it.code)
                    }
                    //Highlight short words
                    searchResults.forEach { result ->
                        shortWords.forEach { spell ->
                            val coords = indexerDao.searchSpellInLine(spell,
                                    result.code.book, result.code.chapter, result.code.line)
                            // Each occurrence of a short word adds a span from its start up to,
                            // but excluding, its end.
                            coords.map { it.start until it.end }.forEach { result.spans.add(it) }
                        }
                    }
                    //Remove title prefix and fix highlight offsets
                    searchResults.forEach { result ->
                        pattern.find(result.text!!)?.let {
                            result.text = result.text!!.removeRange(it.range).toString()
                            for (i in result.spans.indices) {
                                if (result.spans[i].first > it.range.first) {
                                    result.spans[i] = IntRange(result.spans[i].first - it.value.length,
                                            result.spans[i].last - it.value.length)
                                }
                            }
                            result.spans.removeAll { it.first < 0 }
                        }
                    }
                    return searchResults
                }
            } catch (e: Exception) {
            }
            return emptyList()
        }

        /**
         * Hides progress, shows the results, applies any saved scroll position once, then shows
         * the empty view only when nothing was found.
         */
        override fun onPostExecute(result: List<SearchResult>) {
            fragment.get()?.run {
                progress.visibility = View.GONE
                with(list.adapter as SearchResultAdapter) {
                    updateData(result)
                }
                list.scheduleLayoutAnimation()
                list.layoutManager?.onRestoreInstanceState(lastListPosition)
                lastListPosition = null

                if (result.isEmpty()) {
                    if (empty.visibility != View.VISIBLE)
                        empty.animateAppear()
                } else
                    empty.visibility = View.GONE
            }
        }

    }

    /**
     * Looks up completions for one word off the UI thread, holding the fragment weakly like
     * SearchTextTask.
     */
    private class LoadSuggestionsTask(fragment: SearchFragment) : AsyncTask<String, Void, List<String>>() {

        private val fragment = WeakReference<SearchFragment>(fragment)

        override fun onPreExecute() {
            // Old suggestions are cleared before the lookup so stale completions do not show for
            // the new word.
            fragment.get()?.searchInput?.adapter.let { it as? SearchSuggestionsAdapter }?.updateData(emptyList())
        }

        override fun doInBackground(vararg params: String): List<String> {
            try {
                // The word is encoded as in SearchTextTask; if nothing remains after encoding, no
                // query is made.
                val spell = CsEncode.replaceTitles(CsEncode.encodeWord(params[0]))
                if (spell.isEmpty())
                    return emptyList()
                else {
                    // If the fragment or its activity is gone, the !! throws, and the catch turns
                    // that into an empty list.
                    val indexerDao = BibleDatabase.getInstance(fragment.get()!!.activity!!).indexerDao
                    val result = indexerDao.selectSpellNames("$spell%")
                    // A single match equal to the typed spell offers nothing to complete, so it is
                    // treated as no suggestions.
                    return if ((result.size == 1) && (result[0] == spell)) emptyList() else result
                }
            } catch (e: Exception) {
            }
            return emptyList()
        }

        override fun onPostExecute(result: List<String>) {
            super.onPostExecute(result)
            fragment.get()?.let { fragment ->
                fragment.searchInput?.let { searchInput ->
                    searchInput.adapter.let { it as? SearchSuggestionsAdapter }?.updateData(result)
                    //Hide dropDown when nothing was found
                    if (result.isEmpty()) {
                        searchInput.dismissDropDown()
                    }
                    // Keeps the dropdown as tall as the results list, matching the resize done on
                    // keyboard state changes.
                    searchInput.dropDownHeight = fragment.list.height
                }
            }
        }
    }
}
