/*
 * Shows one chapter of the reader: loads its text through ChapterCache into a ReaderPageView,
 * loads its favorites and parallel readings on AsyncTasks, and hands selections, dictionary
 * lookups and full-screen changes to the host through ActivityCommunicationCallback. The setup
 * order matters. newInstance packs the arguments, onCreate reads them into location and the title
 * fields, onCreateView registers the favorite receivers and finds the views, and onActivityCreated
 * starts the loads and applies any saved state. Saved view state is held in storedPageState and
 * storedParallelState until the matching async load has set the view's data, then applied once and
 * cleared. Back and volume keys go to the parallel view while it is visible, otherwise to the page
 * view.
 */
package org.tormetec.bibcs4.fragment

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.RUSTEXT_MODE_DISABLED
import org.tormetec.bibcs4.model.RUSTEXT_MODE_INSTEAD
import org.tormetec.bibcs4.model.RUSTEXT_MODE_PARALLEL
import org.tormetec.bibcs4.model.ReaderPage
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.util.ChapterCache
import org.tormetec.bibcs4.util.LocalBroadcasts
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.animateCollapseVertically
import org.tormetec.bibcs4.util.animateExpandVerticallyMatch
import org.tormetec.bibcs4.util.loadParallelReadings
import org.tormetec.bibcs4.util.parseSearchString
import org.tormetec.bibcs4.widget.ReaderPageView
import org.tormetec.bibcs4.widget.ReaderParallelView

class ReaderPageFragment : Fragment() {

    private lateinit var readerPageView: ReaderPageView
    private lateinit var readerParallelView: ReaderParallelView
    private lateinit var readerPageProgress: View
    /**
     * Null until the host calls setActivityCommunicationCallback. Every use goes through a safe
     * call, so with no host the copy, favorite, report and menu actions do nothing.
     */
    private var communicationCallback: ActivityCommunicationCallback? = null
    /**
     * Non-null while a selection action mode is open. canGoToEditMode uses it to refuse a second
     * edit mode, and onDestroyActionMode clears it.
     */
    private var currentActionMode: ActionMode? = null
    /**
     * Assigned only in onCreate, and only when arguments exist. Later reads throw if the fragment
     * was built without newInstance.
     */
    private lateinit var location: Location
    private lateinit var favoriteAddedReceiver: BroadcastReceiver
    private lateinit var favoriteRemovedReceiver: BroadcastReceiver
    private lateinit var favoritesClearedReceiver: BroadcastReceiver
    /**
     * Initial scroll position handed to the page view on the first successful chapter load.
     */
    private var scrollRatio: Float = 0f
    private var titleCs: String = ""
    private var titleRu: String = ""
    private var coords: String = ""
    /**
     * The page view cannot take its saved state before it has data. The state waits here until
     * onLoadingFinished applies it once and nulls it.
     */
    private var storedPageState: ReaderPageView.InstanceState? = null
    private var storedParallelState: ReaderParallelView.InstanceState? = null
    /**
     * Remembered with parallelTitle so onSaveInstanceState can store an open parallel view and
     * restoring can load it again.
     */
    private var parallelCoords: Array<String> = arrayOf()
    private var parallelTitle: String = ""
    /**
     * A saved bundle that arrived before the views existed. onActivityCreated replays it through
     * onRestoreInstanceState.
     */
    private var pendingSavedState: Bundle? = null

    /**
     * Receives the results of ChapterCache.getPageText. The progress indicator is shown while
     * loading and hidden on both success and failure.
     */
    private val chapterCacheCallback = object : ChapterCache.Callback {
        override fun onLoadingStarted() {
            readerPageProgress.visibility = View.VISIBLE
        }

        override fun onLoadingFinished(result: ReaderPage) {
            readerPageProgress.visibility = View.GONE
            // Skips updating the view if the fragment has been detached while the chapter was
            // loading.
            if (!isDetached) {
                readerPageView.setData(titleCs, titleRu, result.lines, location.filter, scrollRatio, readerPageViewCallback)
                storedPageState?.let{
                    readerPageView.onRestoreInstanceState(it)
                    storedPageState = null
                }
            }
        }

        override fun onExceptionOccurred() {
            readerPageProgress.visibility = View.GONE
            if (!isDetached) {
                // On failure the page is cleared: empty line list, ChapterFilter.NOTHING and
                // scroll ratio 0.
                readerPageView.setData(titleCs, titleRu, ArrayList(), ChapterFilter.NOTHING, 0f, readerPageViewCallback)
            }
            Snackbar.make(readerPageView, R.string.reader_error_page, Snackbar.LENGTH_SHORT).show()
        }

    }

    /**
     * Loads parallel readings off the main thread. Holding the fragment through a WeakReference
     * lets it be collected while the task runs. In that case doInBackground returns null and
     * onPostExecute does nothing.
     */
    private class ParallelLoaderTask(fragment: ReaderPageFragment,
                                             private val title: String) : AsyncTask<String, Void, List<Line>?>() {
        private val fragment = WeakReference(fragment)
        override fun doInBackground(vararg params: String): List<Line>? {
            try {
                return this.fragment.get()?.let { fragment ->
                    val database = BibleDatabase.getInstance(fragment.activity!!)
                    val metadata = database.bookDao.getMetadata()
                    // All coordinates are joined into one search string, so the params "a" and "b"
                    // become "a;b". Each parsed location is then matched with the Russian chapter
                    // coordinates from the book metadata.
                    val query = parseSearchString(metadata, params.joinToString(";"))
                    loadParallelReadings(fragment.activity!!, query.locations,
                            query.locations.map { metadata.constructRuChapterCoords(it.book, it.chapter) })
                }
            } catch (ignored: Exception) {
                // Any failure, including a missing activity, returns null. onPostExecute then
                // shows the parallel error Snackbar instead of the view.
                return null
            }
        }

        override fun onPreExecute() {
            fragment.get()?.readerPageProgress?.visibility = View.VISIBLE
        }

        override fun onPostExecute(result: List<Line>?) {
            fragment.get()?.let{
                it.readerPageProgress.visibility = View.GONE
                if (result != null) {
                    it.readerParallelView.setData(title, result, it.readerParallelViewCallback)
                    // The view is expanded only after its data is set. Saved parallel state is
                    // applied after that, so it is not overwritten by setData.
                    it.readerParallelView.animateExpandVerticallyMatch()
                    it.storedParallelState?.let { state ->
                        it.readerParallelView.onRestoreInstanceState(state)
                        it.storedParallelState = null
                    }
                } else {
                    Snackbar.make(it.readerPageView, R.string.reader_error_parallel, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Loads the favorites of one chapter. params[0] is the book and params[1] is the chapter. The
     * host's getFavorites runs on the background thread.
     */
    private class FavoritesLoaderTask(fragment: ReaderPageFragment) : AsyncTask<Int, Void, Set<Favorite>?>() {
        private val fragment = WeakReference(fragment)
        override fun doInBackground(vararg params: Int?): Set<Favorite>? {
            return try {
                this.fragment.get()?.communicationCallback?.getFavorites(params[0]!!, params[1]!!)
            } catch (ignored: Exception) {
                null
            }
        }

        override fun onPostExecute(result: Set<Favorite>?) {
            this.fragment.get()?.let {
                // A null result (no fragment, no host, or an exception) leaves the favorites
                // already shown unchanged.
                if (result != null) {
                    it.readerPageView.setChapterFavorites(result)
                }
            }
        }
    }

    /**
     * Lets the page view reach the host and the action modes without knowing about the activity.
     */
    private val readerPageViewCallback = object : ReaderPageView.FragmentCommunicationCallback {
        override fun isFullScreen(): Boolean {
            return communicationCallback?.isFullScreen() == true
        }

        override fun switchFullScreen(isFull: Boolean) {
            communicationCallback?.switchFullScreen(isFull)
        }

        override fun canGoToEditMode(): Boolean {
            // A selection edit mode may start only outside full screen and when no action mode is
            // already open.
            return !isFullScreen() && currentActionMode == null
        }

        override fun onEditModeStarted(isCs: Boolean) {
            if (isCs) {
                this@ReaderPageFragment.startActionModeCs()
            } else {
                this@ReaderPageFragment.startActionModeRu()
            }
        }

        override fun searchDictWord(word: String) {
            communicationCallback?.searchDictWord(word)
        }

        override fun showParallels(line: Int, parallel: Array<String>) {
            // The dialog title is the chapter prefix plus the tapped line number. The raw parallel
            // strings become the search params of ParallelLoaderTask.
            this@ReaderPageFragment.showParallelReadings("$coords:$line", parallel)
        }

        override fun showFavorite(coords: String, comment: String) {
            AlertDialog.Builder(activity as FragmentActivity)
                    .setTitle(coords)
                    .setMessage(comment)
                    .setNegativeButton(R.string.action_close, null)
                    .show()
        }
    }

    private val readerParallelViewCallback = object : ReaderParallelView.FragmentCommunicationCallback {
        override fun searchDictWord(word: String) {
            communicationCallback?.searchDictWord(word)
        }
    }


    /**
     * Action mode for selections in the Church Slavonic text: copy, add favorite and report
     * mistake, each passing isCs as true. Calling finish leads to onDestroyActionMode, which
     * clears currentActionMode and ends the page view's edit mode.
     */
    private val actionModeCsCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.reader_context_cs, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_copy -> {
                    communicationCallback?.copySelection(readerPageView.getSelectedText(), true)
                    currentActionMode?.finish()
                }
                R.id.action_add_favorite -> {
                    // The favorite stores the selected text, a reference made from the chapter
                    // prefix and the selected coordinates, the chapter location and a
                    // TextSelection copy. currentSelectionCs is asserted non-null here.
                    communicationCallback?.addFavorite(
                            readerPageView.getSelectedText(),
                            "$coords:${readerPageView.getSelectedNavCoords()}",
                            location.book, location.chapter,
                            TextSelection(readerPageView.currentSelectionCs!!))
                    currentActionMode?.finish()
                }
                R.id.action_mistake -> {
                    communicationCallback?.addReport(
                            readerPageView.getSelectedText(),
                            "$coords:${readerPageView.getSelectedNavCoords()}",
                            location.book, location.chapter, true)
                    currentActionMode?.finish()
                }
                else -> return false
            }
            // Reached only by the three handled items. Any other item returns false so the
            // framework can handle it.
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            currentActionMode = null
            readerPageView.finishEditMode()
        }

    }

    /**
     * Action mode for selections in the Russian text: copy, share as plain text through
     * ACTION_SEND, and report mistake with isCs false. It has no favorite action.
     */
    private val actionModeRuCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.reader_context_ru, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_copy -> {
                    communicationCallback?.copySelection(readerPageView.getSelectedText(), false)
                    currentActionMode?.finish()
                    return true
                }
                R.id.action_share -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, readerPageView.getSelectedText())
                    // The share intent is started directly with no chooser. The action mode is
                    // finished after the share activity has been launched.
                    startActivity(shareIntent)
                    currentActionMode?.finish()
                    return true
                }
                R.id.action_mistake -> {
                    communicationCallback?.addReport(
                            readerPageView.getSelectedText(),
                            "$coords:${readerPageView.getSelectedNavCoords()}",
                            location.book, location.chapter, false)
                    currentActionMode?.finish()
                    return true
                }
                else -> return false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            currentActionMode = null
            readerPageView.finishEditMode()
        }
    }

    fun setActivityCommunicationCallback(callback: ActivityCommunicationCallback) {
        // Must be called before the page views use the host. The field is not saved, so a
        // recreated fragment has no host until this is called again.
        this.communicationCallback = callback
    }

    /**
     * Reads the live page view, so it throws if read before onCreateView has run.
     */
    val currentScrollRatio: Float
        get() = readerPageView.getScrollRatio()

    private fun startActionModeCs() {
        // The tag records which mode is open. onSaveInstanceState stores it and
        // onRestoreInstanceState reopens the same mode from it. If the host returns null, no mode
        // is tracked.
        currentActionMode = communicationCallback?.startActionMode(actionModeCsCallback)?.apply {
            tag = "cs"
        }
    }

    private fun startActionModeRu() {
        currentActionMode = communicationCallback?.startActionMode(actionModeRuCallback)?.apply {
            tag = "ru"
        }
    }

    private fun showParallelReadings(title: String, coords: Array<String>) {
        // Title and coordinates are kept before loading so a later save can reopen the same
        // parallel view.
        parallelTitle = title
        parallelCoords = coords
        ParallelLoaderTask(this, title).execute(*coords)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys read as 0 for numbers, empty strings for text and null for savedState. An
        // empty filter string is still passed to ChapterFilter.
        arguments?.let {
            val book = it.getInt("book")
            val chapter = it.getInt("chapter")
            val filter = ChapterFilter(it.getString("filter", ""))
            location = Location(book, chapter, filter)
            scrollRatio = it.getFloat("scrollRatio")
            titleCs = it.getString("csTitle", "")
            titleRu = it.getString("ruTitle", "")
            coords = it.getString("coords", "")
            pendingSavedState = it.getBundle("savedState")
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Any change to favorites, whether added, removed or cleared, reloads the favorites of
        // this fragment's chapter. The receivers are registered here and unregistered in
        // onDestroyView, so they live as long as the view.
        favoriteAddedReceiver = LocalBroadcasts.registerFavoriteAddedReceiver(inflater.context) {
            FavoritesLoaderTask(this).execute(location.book, location.chapter)
        }
        favoriteRemovedReceiver = LocalBroadcasts.registerFavoriteRemovedReceiver(inflater.context) {
            FavoritesLoaderTask(this).execute(location.book, location.chapter)
        }
        favoritesClearedReceiver = LocalBroadcasts.registerFavoritesClearedReceiver(inflater.context) {
            FavoritesLoaderTask(this).execute(location.book, location.chapter)
        }
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.reader_page, container, false).apply {
            readerPageView = findViewById(R.id.reader_page_view)
            readerParallelView = findViewById(R.id.reader_parallel_view)
            readerPageProgress = findViewById(R.id.reader_page_progress)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts loading the chapter text and its favorites. Both loads use location, which
        // onCreate has set by this point.
        ChapterCache.getPageText(activity as AppCompatActivity, location.book, location.chapter, chapterCacheCallback)
        FavoritesLoaderTask(this).execute(location.book, location.chapter)
        // The views exist now, so a bundle deferred earlier can be applied. Page and parallel
        // states are only stored here and take effect when their loads finish.
        pendingSavedState?.let {
            onRestoreInstanceState(it)
            pendingSavedState = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the three receivers registered in onCreateView.
        LocalBroadcasts.unregisterReceiver(layoutInflater.context, favoriteAddedReceiver)
        LocalBroadcasts.unregisterReceiver(layoutInflater.context, favoriteRemovedReceiver)
        LocalBroadcasts.unregisterReceiver(layoutInflater.context, favoritesClearedReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is added only when the host allows it, which lets the host choose which page
        // contributes the menu.
        if (communicationCallback?.getCanPopulateMenu() == true) {
            inflater.inflate(R.menu.reader_page, menu)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (communicationCallback?.getCanPopulateMenu() == true) {
            // The dictionary item is shown only while Church Slavonic text is displayed. The
            // Russian mode checks one of three items, and an unknown mode leaves all three
            // unchecked.
            val settings = OptionsManager.getReaderDisplaySettings(activity!!)
            menu.findItem(R.id.action_lookup_dictionary).isVisible = settings.showCsText
            when (settings.showRusTextMode) {
                RUSTEXT_MODE_DISABLED -> menu.findItem(R.id.action_russian_disabled).isChecked = true
                RUSTEXT_MODE_PARALLEL -> menu.findItem(R.id.action_russian_parallel).isChecked = true
                RUSTEXT_MODE_INSTEAD -> menu.findItem(R.id.action_russian_instead).isChecked = true
            }
            menu.findItem(R.id.action_parallel).isChecked = settings.showParallel
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_lookup_dictionary -> {
                // Dictionary mode is toggled on whichever view the user is reading. That is the
                // parallel view while it is visible, otherwise the page view.
                when(readerParallelView.visibility) {
                    View.VISIBLE -> readerParallelView.isDictMode = !readerParallelView.isDictMode
                    View.INVISIBLE,
                    View.GONE -> readerPageView.isDictMode = !readerPageView.isDictMode
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Returns true when the key was handled, so the host can skip its own handling. Back first
     * leaves dictionary mode, then closes the parallel view. On the page view with dictionary mode
     * off it returns false, so the host handles back.
     */
    fun onKeyPressed(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> when (readerParallelView.visibility) {
                View.VISIBLE -> when {
                    readerParallelView.isDictMode -> readerParallelView.isDictMode = false
                    else -> readerParallelView.animateCollapseVertically()
                }
                View.INVISIBLE,
                View.GONE -> when {
                    readerPageView.isDictMode -> readerPageView.isDictMode = false
                    else -> return false
                }
            }
            // Volume keys scroll the parallel view while it is visible, otherwise the page view,
            // and are always reported as handled.
            KeyEvent.KEYCODE_VOLUME_UP -> {
                when (readerParallelView.visibility) {
                    View.VISIBLE -> readerParallelView.smoothScroll(ReaderParallelView.ScrollDirection.UP)
                    View.INVISIBLE,
                    View.GONE -> readerPageView.smoothScroll(ReaderPageView.ScrollDirection.UP)
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                when (readerParallelView.visibility) {
                    View.VISIBLE -> readerParallelView.smoothScroll(ReaderParallelView.ScrollDirection.DOWN)
                    View.INVISIBLE,
                    View.GONE -> readerPageView.smoothScroll(ReaderPageView.ScrollDirection.DOWN)
                }
            }
            else -> return false
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the view was never created there is no view state to save. The bundle then holds only
        // what the superclass writes.
        if (!::readerPageView.isInitialized) {
            return
        }
        outState.putString("titleCs", titleCs)
        outState.putString("titleRu", titleRu)
        currentActionMode?.apply {
            // The tag set in startActionModeCs or startActionModeRu. If the tag is null it becomes
            // "null", which restore ignores.
            outState.putString("actionMode", tag.toString())
        }
        outState.putParcelable("pageState", readerPageView.onSaveInstanceState())
        outState.putParcelable("parallelState", readerParallelView.onSaveInstanceState())
        // Parallel title and coordinates are saved only while the parallel view is visible.
        // Restore reopens it only if the key "parallelTitle" is present.
        when (readerParallelView.visibility) {
            View.VISIBLE -> {
                outState.putString("parallelTitle", parallelTitle)
                outState.putStringArray("parallelCoords", parallelCoords)
            }
        }
    }

    /**
     * Applies state saved by onSaveInstanceState, either directly or through newInstance and
     * onActivityCreated. Before onCreateView the bundle is deferred. Otherwise page and parallel
     * view states are kept for the async loads, the action mode is reopened, and titles are
     * restored before the chapter load finishes, so setData uses them.
     */
    fun onRestoreInstanceState(savedState: Bundle) {
        if (!::readerPageView.isInitialized) {
            pendingSavedState = savedState
        } else {
            storedPageState = savedState.getParcelable("pageState")
            storedParallelState = savedState.getParcelable("parallelState")
            when(savedState.getString("actionMode")) {
                "cs" -> startActionModeCs()
                "ru" -> startActionModeRu()
            }
            titleCs = savedState.getString("titleCs") ?: ""
            titleRu = savedState.getString("titleRu") ?: ""
            if (savedState.containsKey("parallelTitle")) {
                // If the parallel view is already showing, its state is applied at once. Otherwise
                // the readings are loaded again and ParallelLoaderTask applies storedParallelState
                // after setData.
                when (readerParallelView.visibility) {
                    View.VISIBLE -> {
                        readerParallelView.onRestoreInstanceState(storedParallelState)
                        storedParallelState = null
                    }
                    else -> showParallelReadings(
                            savedState.getString("parallelTitle") ?: "",
                            savedState.getStringArray("parallelCoords") ?: arrayOf())
                }
            }
        }
    }

    companion object {
        /**
         * The only path that sets the arguments onCreate reads. savedState is nested under
         * "savedState" and replayed in onActivityCreated.
         */
        fun newInstance(book: Int, chapter: Int,
                        filter: ChapterFilter,
                        scrollRatio: Float,
                        savedState: Bundle?,
                        csTitle: String,
                        ruTitle: String,
                        coords: String): ReaderPageFragment {
            return ReaderPageFragment().apply {
                arguments = Bundle().apply {
                    putInt("book", book)
                    putInt("chapter", chapter)
                    putString("filter", filter.toString())
                    putFloat("scrollRatio", scrollRatio)
                    putBundle("savedState", savedState)
                    putString("csTitle", csTitle)
                    putString("ruTitle", ruTitle)
                    putString("coords", coords)
                }
            }
        }
    }

    /**
     * Implemented by the host activity. The fragment reaches it only through
     * communicationCallback.
     */
    interface ActivityCommunicationCallback {

        /**
         * Decides whether this page inflates and prepares the reader menu.
         */
        fun getCanPopulateMenu(): Boolean

        fun isFullScreen(): Boolean

        fun switchFullScreen(isFull: Boolean)

        /**
         * A null result leaves currentActionMode null, so a new edit mode may be started later.
         */
        fun startActionMode(callback: ActionMode.Callback): ActionMode?

        fun copySelection(text: String, isCs: Boolean)

        /**
         * isCs tells the host which text the report refers to.
         */
        fun addReport(text: String, coords: String, book: Int, chapter: Int, isCs: Boolean)

        fun searchDictWord(word: String)

        /**
         * Called from FavoritesLoaderTask on a background thread. Exceptions are caught there and
         * treated as no result.
         */
        fun getFavorites(book: Int, chapter: Int): Set<Favorite>

        /**
         * The coords argument is the chapter prefix joined to the selected coordinates with a
         * colon.
         */
        fun addFavorite(text: String, coords: String, book: Int, chapter: Int, selection: TextSelection)
    }


}
