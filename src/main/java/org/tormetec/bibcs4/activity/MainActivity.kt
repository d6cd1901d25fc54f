/*
 * Hosts the reader screen: a spinner of tabs (each a LocationSet), a pager of chapter pages for
 * the selected tab, and side fragments opened from the navigation drawer. Startup is a chain:
 * LoadMetadataTask fills the book database and currentMetadata, then LoadTabsTask reads the saved
 * tabs, then initTabs selects a tab, and the spinner listener calls refreshTabContents to build
 * the pager adapter. Side fragments and dialogs report back through listener interfaces. Those
 * callbacks turn the choice into a LocationSet, often through an AsyncTask, and navigateSingleSet
 * either reuses a blank tab or appends one. currentMetadata, currentLocationSet, storedFragment
 * and the two one-shot flags are shared by these paths, and onPause writes every tab back to the
 * database.
 */
package org.tormetec.bibcs4.activity

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.ReaderBlankPagerAdapter
import org.tormetec.bibcs4.adapter.ReaderLimitedPagerAdapter
import org.tormetec.bibcs4.adapter.ReaderPagerAdapter
import org.tormetec.bibcs4.adapter.ReaderTabAdapter
import org.tormetec.bibcs4.adapter.ReaderUnlimitedPagerAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.fragment.AddBookmarkDialog
import org.tormetec.bibcs4.fragment.AddFavoriteDialog
import org.tormetec.bibcs4.fragment.AddReportDialog
import org.tormetec.bibcs4.fragment.BookmarksFragment
import org.tormetec.bibcs4.fragment.CalendarFragment
import org.tormetec.bibcs4.fragment.ContentsFragment
import org.tormetec.bibcs4.fragment.CopyCsTextDialog
import org.tormetec.bibcs4.fragment.FavoriteFragment
import org.tormetec.bibcs4.fragment.ReaderPageFragment
import org.tormetec.bibcs4.fragment.ReadingsFragment
import org.tormetec.bibcs4.fragment.SearchFragment
import org.tormetec.bibcs4.fragment.VersesFragment
import org.tormetec.bibcs4.model.Bookmark
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.LineCode
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.Metadata
import org.tormetec.bibcs4.model.RUSTEXT_MODE_DISABLED
import org.tormetec.bibcs4.model.RUSTEXT_MODE_INSTEAD
import org.tormetec.bibcs4.model.RUSTEXT_MODE_PARALLEL
import org.tormetec.bibcs4.model.Report
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.util.LocalBroadcasts
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.checkFlag
import org.tormetec.bibcs4.util.generateSearchValidationPattern
import org.tormetec.bibcs4.util.loadBookIndexer
import org.tormetec.bibcs4.util.loadBookIndexerVersion
import org.tormetec.bibcs4.util.loadMetadata
import org.tormetec.bibcs4.util.parseSearchString
import org.tormetec.bibcs4.widget.LockableTabLayout
import org.tormetec.bibcs4.widget.LockableViewPager

/**
 * Tags of all the screen fragments that the navigation opens.
 */
internal val FRAGMENTS = arrayOf(FRAGMENT_CONTENTS, FRAGMENT_SEARCHES, FRAGMENT_VERSES, FRAGMENT_READINGS,
        FRAGMENT_CALENDAR, FRAGMENT_BOOKMARK, FRAGMENT_FAVORITE)

/**
 * Each value below is both a FRAGMENTS entry and the fragment-manager tag that the side fragment
 * is added under, so every lookup, show and hide goes through these strings.
 */
private const val FRAGMENT_CONTENTS = "contents"

private const val FRAGMENT_SEARCHES = "searches"

private const val FRAGMENT_VERSES = "verses"

private const val FRAGMENT_READINGS = "readings"

private const val FRAGMENT_CALENDAR = "calendar"

private const val FRAGMENT_BOOKMARK = "bookmark"

private const val FRAGMENT_FAVORITE = "favorite"

/**
 * Any value distinct from other request codes of this activity works, as long as
 * startActivityForResult and onActivityResult use this same constant.
 */
private const val REQUEST_PREFERENCES = 243

/**
 * The four dialog tags let onResume find a dialog the fragment manager restored and hand it
 * listeners of the current activity instance. The listener set when the dialog was first shown
 * belonged to the instance that showed it.
 */
private const val TAG_ADD_BOOKMARK_DIALOG = "DIALOG_ADD_BOOKMARK"

private const val TAG_ADD_FAVORITE_DIALOG = "DIALOG_ADD_FAVORITE"

private const val TAG_ADD_REPORT_DIALOG = "DIALOG_ADD_REPORT"

private const val TAG_COPY_CS_TEXT_DIALOG = "DIALOG_COPY_CS_TEXT"

/**
 * Main activity
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
        ContentsFragment.OnBookSelectedListener, SearchFragment.OnSearchResultsAvailableListener,
        VersesFragment.OnVerseQueryEnteredListener, CalendarFragment.OnCalendarSelectedListener,
        ReadingsFragment.OnReadingsSelectedListener, BookmarksFragment.OnBookmarkSelectedListener,
        FavoriteFragment.OnFavoriteSelectedListener {

    /**
     * Adapter of the tab switcher spinner
     */
    private val tabAdapter: ReaderTabAdapter
        get() = (findViewById<View>(R.id.main_tabs) as AppCompatSpinner).adapter as ReaderTabAdapter

    /**
     * Back button click listener (hides all visible side fragments)
     */
    private val backButtonClickListener = View.OnClickListener {
        // Hides every side fragment that is visible right now. Each hideFragment call commits its
        // own transaction and resets the toolbar, so the toolbar ends in tab-spinner mode whatever
        // was open.
        FRAGMENTS.map { supportFragmentManager.findFragmentByTag(it) }
                .filterNotNull()
                .filter { it.isVisible }
                .forEach { hideFragment(it) }
    }

    /**
     * Action bar drawer toggle
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Message that appears in dictionary toast window
     */
    internal lateinit var dictionaryText: TextView

    /**
     * Toast window for displaying dictionary results
     */
    internal lateinit var dictionaryToast: Toast

    /**
     * Tab selection event is prohibited
     */
    private var isTabRefreshPrevented = false

    /**
     * Full screen mode needs to be restored once tab contents are loaded
     */
    private var pendingFullScreenRequest = false

    /**
     * Temporal storage for saved reader page fragment state
     */
    private var storedFragment: Bundle? = null
    /**
     * Starts as a default Metadata and is replaced in LoadMetadataTask.onPostExecute. onPause
     * checks isInitialized so it does not overwrite the saved tabs before they have been loaded.
     */
    private var currentMetadata = Metadata()
    /**
     * The location set shown in the pager. onPageSelected writes the page title and chapter into
     * it, and the scroll ratio is stored into it before a tab switch, before bookmarking and in
     * onPause.
     */
    private var currentLocationSet = LocationSet.EMPTY

    /**
     * Current active reader page fragment
     */
    private val currentReaderPageFragment: ReaderPageFragment?
        get() {
            // Looked up on every access, so it always reflects the adapter currently on the pager.
            val pager = findViewById<LockableViewPager>(R.id.main_reader_pages)
            val adapter = pager.adapter
            // The as? cast gives null when the pager has no adapter, which is the case in the
            // middle of refreshTabContents, or an adapter of another type. Callers therefore use
            // ?. on the result.
            return (adapter as? ReaderPagerAdapter)?.getFragment(pager.currentItem)
        }

    /**
     * Full screen mode flag
     */
    internal val isFullScreen: Boolean
        get() = window.checkFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    /**
     * Listener for swiping page blocks (for continuous ones only)
     */
    private val onChapterPageChangeListener = object : ViewPager.OnPageChangeListener {
        // The interface requires this method; scroll progress is not used.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // Keeps the active tab in step with the page the user lands on. The unlimited adapter has
        // a title per page, the limited adapter has a single title, and any other adapter falls
        // back to the empty-tab string. The pager position is stored as the chapter, so reopening
        // the tab returns to the same page index.
        override fun onPageSelected(position: Int) {
            val pager = findViewById<LockableViewPager>(R.id.main_reader_pages)
            val adapter = pager.adapter
            val title: String
            when (adapter) {
                is ReaderUnlimitedPagerAdapter -> {
                    title = adapter.getPageTitle(pager.currentItem)
                }
                is ReaderLimitedPagerAdapter -> {
                    title = adapter.title
                }
                else -> {
                    title = getString(R.string.reader_tab_empty)
                }
            }
            currentLocationSet.name = title
            currentLocationSet.chapter = position
            // The spinner shows the tab name, so it must be redrawn after the name changes.
            tabAdapter.notifyDataSetChanged()
        }

        // Turns the unlimited adapter into an endless strip. It acts only when scrolling has come
        // to rest, so the adapter is never swapped in the middle of a drag. Reaching index 0
        // rebuilds the adapter from getPreviousLocationSet and jumps to count - 2. Reaching the
        // last index rebuilds it from getNextLocationSet and jumps to 1. For example, if the new
        // adapter has 6 pages, going back lands on index 4 and going forward lands on index 1.
        override fun onPageScrollStateChanged(state: Int) {
            val pager = findViewById<LockableViewPager>(R.id.main_reader_pages)
            val adapter = pager.adapter
            if (state == ViewPager.SCROLL_STATE_IDLE && adapter is ReaderUnlimitedPagerAdapter) {
                if (pager.currentItem == 0) {
                    currentLocationSet = adapter.getPreviousLocationSet()
                    // Writes the new set into the selected tab, so the spinner and the tabs saved
                    // in onPause follow the move.
                    tabAdapter.setItem(currentTabSelection, currentLocationSet)
                    pager.adapter = ReaderUnlimitedPagerAdapter(supportFragmentManager, currentMetadata,
                            currentLocationSet, storedFragment, readerPageCommunicationCallback)
                    // No animation, so the swap looks like an ordinary page turn. This selection
                    // fires onPageSelected, which then updates the name and chapter of the new
                    // set.
                    pager.setCurrentItem(pager.adapter!!.count - 2, false)
                } else {
                    // Reached only when the pager is not at index 0.
                    if (pager.currentItem == adapter.count - 1) {
                        currentLocationSet = adapter.getNextLocationSet()
                        tabAdapter.setItem(currentTabSelection, currentLocationSet)
                        pager.adapter = ReaderUnlimitedPagerAdapter(supportFragmentManager, currentMetadata,
                                currentLocationSet, storedFragment, readerPageCommunicationCallback)
                        pager.setCurrentItem(1, false)
                    }
                }
                // storedFragment is saved page state restored after recreation. It is passed to
                // adapters only until the first settled scroll, and clearing it here keeps later
                // adapters from applying stale state again.
                storedFragment = null
            }
        }
    }

    /**
     * Currently selected tab position in spinner (0 if selection is out of range)
     */
    private val currentTabSelection: Int
        get() {
            // The spinner reports -1 when nothing is selected.
            val current = findViewById<AppCompatSpinner>(R.id.main_tabs).selectedItemPosition
            // Out-of-range values fall back to the first tab. For example, -1 gives 0, and 5 with
            // three tabs also gives 0, so getItem(currentTabSelection) stays in range whenever at
            // least one tab exists.
            return if (current > -1 && current < tabAdapter.count) current else 0
        }

    /**
     * Activity creation logic
     * Initializes tab switcher spinner, chapter pager (with corresponding event handlers)
     * and loads required data
     *
     * @param savedInstanceState Instance state (optional)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView, so that views inflate
        // with the day or night style. The day/night menu items recreate the activity for the same
        // reason.
        setTheme(if (OptionsManager.isDay(this))
            R.style.AppTheme_Light_NoActionBar
        else
            R.style.AppTheme_Dark_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        // The toolbar becomes the action bar before the drawer toggle is built on it. The two
        // zeros are the toggle's description string resources.
        setSupportActionBar(findViewById(R.id.main_toolbar))
        drawerToggle = ActionBarDrawerToggle(this, findViewById<View>(R.id.drawer_layout) as DrawerLayout,
                findViewById(R.id.main_toolbar), 0, 0)
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).addDrawerListener(drawerToggle)
        // Aligns the hamburger indicator with whether the drawer is open or closed right now.
        drawerToggle.syncState()

        (findViewById<View>(R.id.nav_view) as NavigationView).setNavigationItemSelectedListener(this)

        // After recreation the fragment manager has already re-added the side fragments. If any of
        // them is shown, the tab spinner is hidden so it does not sit over the open fragment.
        if (savedInstanceState != null) {
            val fragments = FRAGMENTS.map { supportFragmentManager.findFragmentByTag(it) }
                    .filterNotNull()
            if (fragments.any { !it.isHidden }) {
                findViewById<View>(R.id.main_tabs).visibility = View.GONE
            }
        }

        // The spinner adapter starts with no tabs; initTabs fills it once the database has been
        // read.
        findViewById<AppCompatSpinner>(R.id.main_tabs).apply {
            adapter = ReaderTabAdapter(this@MainActivity, ArrayList()).apply {
                setOnNeedItemSelectListener(object : ReaderTabAdapter.OnNeedItemSelectListener {
                    // Lets the tab adapter request a selection. PREVENT sets a one-shot flag so
                    // the spinner's resulting onItemSelected does not rebuild the pager. FORCE
                    // rebuilds directly, which is needed because the spinner does not report a
                    // selection of the position that is already selected.
                    override fun onItemSelected(position: Int, refresh: ReaderTabAdapter.OnNeedItemSelectListener.RefreshMode) {
                        if (refresh == ReaderTabAdapter.OnNeedItemSelectListener.RefreshMode.PREVENT) {
                            isTabRefreshPrevented = true
                        }
                        this@MainActivity.findViewById<AppCompatSpinner>(R.id.main_tabs).setSelection(position)
                        if (refresh == ReaderTabAdapter.OnNeedItemSelectListener.RefreshMode.FORCE) {
                            refreshTabContents(position)
                        }
                    }
                })
            }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Records the selection in the tab adapter, then rebuilds the pager unless a
                // PREVENT request is pending.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    tabAdapter.selection = position
                    if (!isTabRefreshPrevented) {
                        refreshTabContents(position)
                    }
                    // Cleared on every selection, so PREVENT suppresses exactly one refresh.
                    isTabRefreshPrevented = false
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // A blank adapter fills the pager until tab data arrives; the page-change listener stays
        // attached through every later adapter swap.
        findViewById<LockableViewPager>(R.id.main_reader_pages).adapter = ReaderBlankPagerAdapter(supportFragmentManager)
        findViewById<LockableViewPager>(R.id.main_reader_pages).addOnPageChangeListener(onChapterPageChangeListener)

        // The header strip takes its labels from the pager adapter's page titles and follows its
        // position.
        findViewById<LockableTabLayout>(R.id.main_reader_headers).setupWithViewPager(findViewById(R.id.main_reader_pages))

        // Inflated against the drawer layout so it gets that parent's layout params, but it is not
        // attached to it. It serves only as the toast's view.
        dictionaryText = layoutInflater.inflate(R.layout.reader_dict_toast, findViewById<View>(R.id.drawer_layout) as DrawerLayout, false) as TextView
        // One toast instance is reused: searchDictWord replaces the text and shows it again.
        dictionaryToast = Toast.makeText(this, "", Toast.LENGTH_SHORT).apply {
            setView(dictionaryText)
        }
        // Full-screen state saved in onSaveInstanceState is not applied yet. refreshTabContents
        // applies it after the first pages are built and then clears the flag.
        pendingFullScreenRequest = savedInstanceState?.getBoolean("fullscreen") == true
        // Nested bundle holding the reader page's own saved state. The next adapter that is built
        // receives it.
        storedFragment = savedInstanceState?.getBundle("fragment")
        // Runs on the thread pool rather than the default serial executor, so this task does not
        // wait behind other AsyncTasks. It dismisses its loading dialog only through LoadTabsTask.
        LoadMetadataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // SendReportService is started on every creation, not only after a new report.
        startService(Intent(this, SendReportService::class.java))
    }

    /**
     * Dialogs restored after recreation come back without listeners bound to this instance. Each
     * lookup here is a no-op when no dialog with that tag is showing.
     */
    override fun onResume() {
        super.onResume()
        (supportFragmentManager.findFragmentByTag(TAG_ADD_BOOKMARK_DIALOG) as AddBookmarkDialog?)
                ?.setOnBookmarkAddListener(addBookmarkDialogListener)
        (supportFragmentManager.findFragmentByTag(TAG_ADD_FAVORITE_DIALOG) as AddFavoriteDialog?)
                ?.setOnFavoriteAddListener(addFavoriteDialogListener)
        (supportFragmentManager.findFragmentByTag(TAG_ADD_REPORT_DIALOG) as AddReportDialog?)
                ?.setOnReportAddListener(addReportDialogListener)
        (supportFragmentManager.findFragmentByTag(TAG_COPY_CS_TEXT_DIALOG) as CopyCsTextDialog?)
                ?.setOnProceedListener(copyCsTextDialogListener)
    }

    /**
     * The page fragment's state is saved by hand into a nested bundle because pager adapters are
     * rebuilt from scratch. onCreate passes the bundle on through storedFragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("fullscreen", isFullScreen)
        currentReaderPageFragment?.let {
            val bundle = Bundle()
            it.onSaveInstanceState(bundle)
            outState.putBundle("fragment", bundle)
        }
    }

    /**
     * Applies data coming from launch-time async tab task to tab spinner and reader pages
     *
     * @param tabs List of loaded tab items
     */
    private fun initTabs(tabs: List<LocationSet>) {
        // Selecting the saved position makes the spinner listener call refreshTabContents, which
        // builds the first pages.
        tabAdapter.addAll(tabs)
        findViewById<AppCompatSpinner>(R.id.main_tabs).setSelection(OptionsManager.getCurrentTabSelection(this))
        // Preferences are applied only after tabs exist. checkDrawerNeedsToOpen comes last,
        // because it inspects the tab list and the side fragments.
        updateFromPreferences()
        checkDrawerNeedsToOpen()
    }

    /**
     * Updates side fragments from preferences
     * Updates orientation from preferences
     * Updates CS fonts from preferences
     * This method is called on first launch and after settings activity
     */
    private fun updateFromPreferences() {
        // Orientation and the dictionary font are reapplied on each call, so returning from
        // settings takes effect without a restart.
        requestedOrientation = OptionsManager.deviceOrientation(this)
        dictionaryText.typeface = OptionsManager.currentCsFont(this)
        // Becomes true as soon as any side fragment exists in the fragment manager, hidden or not.
        // Each one found gets this activity as its listener again, which matters after recreation,
        // when the fragments were not built by the lambdas in onNavigationItemSelected.
        var updateVisibility = false
        (supportFragmentManager.findFragmentByTag(FRAGMENT_CONTENTS) as ContentsFragment?)?.let {
            it.setOnBookSelectedListener(this)
            updateVisibility = true
        }
        (supportFragmentManager.findFragmentByTag(FRAGMENT_SEARCHES) as SearchFragment?)?.let {
            it.setOnSearchResultsAvailableListener(this)
            it.notifyFontChanged()
            updateVisibility = true
        }
        (supportFragmentManager.findFragmentByTag(FRAGMENT_VERSES) as VersesFragment?)?.let {
            it.setOnSearchQueryEnteredListener(this)
            updateVisibility = true
        }
        (supportFragmentManager.findFragmentByTag(FRAGMENT_CALENDAR) as CalendarFragment?)?.let {
            it.setOnCalendarSelectedListener(this)
            updateVisibility = true
        }
        (supportFragmentManager.findFragmentByTag(FRAGMENT_READINGS) as ReadingsFragment?)?.let {
            it.setOnReadingsSelectedListener(this)
            updateVisibility = true
        }
        (supportFragmentManager.findFragmentByTag(FRAGMENT_BOOKMARK) as BookmarksFragment?)?.let {
            it.setOnBookmarkSelectedListener(this)
            updateVisibility = true
        }
        (supportFragmentManager.findFragmentByTag(FRAGMENT_FAVORITE) as FavoriteFragment?)?.let {
            it.setOnFavoriteSelectedListener(this)
            it.notifyFontChanged()
            updateVisibility = true
        }

        // true switches the toolbar to back-button mode, false to tab-spinner mode.
        adjustToolbarItemsVisibility(updateVisibility)
    }

    /**
     * Back-pressed action
     */
    override fun onBackPressed() {
        // Back is handled by the first handler that applies, in this order: close the drawer, let
        // the reader page consume the key, leave full screen, hide the search keyboard, hide the
        // verses input, hide the first visible side fragment. Only when none applies does the
        // default behaviour run.
        if ((findViewById<View>(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else if (currentReaderPageFragment?.onKeyPressed(KeyEvent.KEYCODE_BACK) == true) {
            // The reader page consumed the key, so nothing else runs.
            return
        } else if (isFullScreen) {
            switchFullScreen(false)
        } else if ((supportFragmentManager.findFragmentByTag(FRAGMENT_SEARCHES) as? SearchFragment)?.tryHideKeyboard() == true) {
            return
        } else if ((supportFragmentManager.findFragmentByTag(FRAGMENT_VERSES) as? VersesFragment)?.tryHideEim() == true) {
            return
        } else {
            // Only one side fragment is hidden per press; when none is visible, the default back
            // handling applies.
            FRAGMENTS.map { supportFragmentManager.findFragmentByTag(it) }
                    .filterNotNull()
                    .filter { it.isVisible }
                    .firstOrNull()?.let { hideFragment(it) } ?: super.onBackPressed()
        }
    }

    /**
     * Key dispatching to reader page fragments
     *
     * @param event Key event passed
     * @return true, if event is consumed
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events go to the page, so one key press gives one call. Key-up and
        // unconsumed keys go on to the normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && currentReaderPageFragment?.onKeyPressed(event.keyCode) == true) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Creating options menu
     *
     * @param menu Menu to inflate
     * @return Always true
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Updating dynamic menu items
     *
     * @param menu Menu to update
     * @return Always true
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Cleared so that the toolbar shows the tab spinner instead of a text title.
        title = ""
        // Day/night switch
        val isDay = OptionsManager.isDay(this)
        // Only the item that switches to the other mode is shown: night mode shows the day item,
        // day mode shows the night item.
        menu.findItem(R.id.action_day).isVisible = !isDay
        menu.findItem(R.id.action_night).isVisible = isDay
        return true
    }

    /**
     * Menu item selection
     *
     * @param item Selected item
     * @return True, if item is correct
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_bookmark -> {
                // Captures the current reading position so the bookmark reopens at it. It is 0
                // when no reader page exists.
                currentLocationSet.scrollRatio = currentReaderPageFragment?.currentScrollRatio ?: 0.0f
                // The dialog is shown under its tag so that onResume can find it again after
                // recreation.
                AddBookmarkDialog.newInstance(currentLocationSet).apply {
                    setOnBookmarkAddListener(addBookmarkDialogListener)
                }.show(supportFragmentManager, TAG_ADD_BOOKMARK_DIALOG)
                true
            }
            R.id.action_day -> {
                OptionsManager.setDay(this, true)
                // The theme is applied only in onCreate, so the activity finishes and restarts
                // itself with the same intent to pick up the new day or night style.
                finish()
                startActivity(intent)
                true
            }
            R.id.action_full_screen -> {
                switchFullScreen(true)
                true
            }
            R.id.action_night -> {
                OptionsManager.setDay(this, false)
                finish()
                startActivity(intent)
                true
            }
            R.id.action_parallel -> {
                // Stores the opposite of the item's current check state, then rebuilds the current
                // tab's pages so the parallel layout applies at once.
                OptionsManager.setReaderParallel(this, !item.isChecked)
                refreshTabContents(currentTabSelection)
                true
            }
            R.id.action_russian_disabled -> {
                // Each Russian-text mode follows the same pattern: store the mode, then rebuild
                // the current tab with it.
                OptionsManager.setReaderRustextMode(this, RUSTEXT_MODE_DISABLED)
                refreshTabContents(currentTabSelection)
                true
            }
            R.id.action_russian_instead -> {
                OptionsManager.setReaderRustextMode(this, RUSTEXT_MODE_INSTEAD)
                refreshTabContents(currentTabSelection)
                true
            }
            R.id.action_russian_parallel -> {
                OptionsManager.setReaderRustextMode(this, RUSTEXT_MODE_PARALLEL)
                refreshTabContents(currentTabSelection)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Switches fullscreen mode on or off
     */
    internal fun switchFullScreen(isOn: Boolean) {
        // isFullScreen reads FLAG_FULLSCREEN back from the window, so the window flag is the only
        // record of this mode. Turning it on hides the system bars, action bar, tab spinner and
        // chapter headers and locks the drawer shut; turning it off reverses each step.
        if (isOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE)
            supportActionBar?.hide()
            findViewById<View>(R.id.main_tabs).visibility = View.GONE
            (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            findViewById<LockableTabLayout>(R.id.main_reader_headers).visibility = View.GONE
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            // Replaces the whole flag set, which drops the hide and immersive flags and keeps only
            // the stable layout.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            supportActionBar?.show()
            findViewById<View>(R.id.main_tabs).visibility = View.VISIBLE
            (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            findViewById<LockableTabLayout>(R.id.main_reader_headers).visibility = View.VISIBLE
            // The menu is rebuilt only when leaving full screen, since the action bar is hidden
            // while full screen is on.
            invalidateOptionsMenu()
        }
    }

    /**
     * Opens drawer if all side fragments are hidden and
     * only first (current) tab exists and is blank
     */
    private fun checkDrawerNeedsToOpen() {
        // Opens the drawer only for a first-run-like state. With exactly one tab that is blank and
        // every side fragment hidden, the drawer opens; with two tabs, or one tab that has
        // content, it does not.
        val count = tabAdapter.count
        if (count == 1 && tabAdapter.getItem(0).isEmpty()) {
            val fragments = FRAGMENTS.map { supportFragmentManager.findFragmentByTag(it) }
                    .filterNotNull()
            // all is true on an empty list, so the drawer also opens when no side fragment has
            // been created yet.
            if (fragments.all { it.isHidden }) {
                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).openDrawer(GravityCompat.START)
            }
        }
    }

    /**
     * Switches toolbar between tab spinner with drawer indicator and back button
     */
    private fun adjustToolbarItemsVisibility(fragmentOpen: Boolean) {
        // In back-button mode the toolbar navigation click goes to backButtonClickListener instead
        // of toggling the drawer.
        if (fragmentOpen) {
            findViewById<View>(R.id.main_tabs).visibility = View.GONE
            drawerToggle.isDrawerIndicatorEnabled = false
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            drawerToggle.setToolbarNavigationClickListener(backButtonClickListener)
        } else {
            title = ""
            findViewById<View>(R.id.main_tabs).visibility = View.VISIBLE
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            drawerToggle.isDrawerIndicatorEnabled = true
        }
    }

    /**
     * @param tag             tag of fragment to attach
     * @param fragmentSupplier Creator of fragment to be opened
     */
    private fun openFragment(tag: String, fragmentSupplier: () -> Fragment) {
        // The supplier runs only when no fragment with this tag exists; otherwise the existing
        // instance is shown again, which keeps its state.
        supportFragmentManager.findFragmentByTag(tag)?.let {
            showFragment(it)
        } ?: addFragment(tag, fragmentSupplier())
        // Runs as a separate transaction after the show or add, so that at most one side fragment
        // stays visible.
        hideAllFragmentsExcept(tag)
    }

    /**
     * Adds fragment to the frame
     *
     * @param tag      Tag of fragment to add
     * @param fragment Fragment to add
     */
    private fun addFragment(tag: String, fragment: Fragment) {
        // The animations have to be set before add, because they apply only to operations added
        // after them in the same transaction.
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fly_from_right, R.anim.fly_to_left)
            add(R.id.main_frame, fragment, tag)
            commit()
        }
        adjustToolbarItemsVisibility(true)
    }

    /**
     * Shows existing fragment
     *
     * @param fragment Fragment to show
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fly_from_right, R.anim.fly_to_left)
            show(fragment)
            commit()
        }
        invalidateOptionsMenu()
        adjustToolbarItemsVisibility(true)
    }

    /**
     * Hides existing fragment related to provided tag
     *
     * @param tag Tag determining fragment to hide
     */
    private fun hideFragment(tag: String) {
        // The toolbar is reset even when no fragment carries this tag.
        supportFragmentManager.findFragmentByTag(tag)?.let {
            hideFragment(it)
        }
        adjustToolbarItemsVisibility(false)
    }

    /**
     * Hides provided fragment
     *
     * @param fragment Fragment to hide
     */
    private fun hideFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            // Uses the reverse animations of showFragment, so the fragment slides back out the way
            // it came in.
            setCustomAnimations(R.anim.fly_from_left, R.anim.fly_to_right)
            hide(fragment)
            commit()
        }
        invalidateOptionsMenu()
        adjustToolbarItemsVisibility(false)
    }

    /**
     * Hides every other tagged fragment in one transaction; tags with no fragment yet are skipped
     * through mapNotNull.
     */
    private fun hideAllFragmentsExcept(tag: String) {
        supportFragmentManager.beginTransaction().apply {
            FRAGMENTS
                    .filterNot { it == tag }
                    .mapNotNull { supportFragmentManager.findFragmentByTag(it) }
                    .forEach { hide(it) }
            commit()
        }
        invalidateOptionsMenu()
    }

    /**
     * Navigation drawer menu item selection
     *
     * @param item Item that was selected
     * @return Always true
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // Each lambda is only a factory. It runs when that fragment is opened for the first
            // time, and fragments that already exist get their listener from
            // updateFromPreferences.
            R.id.action_bookmarks -> openFragment(FRAGMENT_BOOKMARK) {
                BookmarksFragment().apply {
                    setOnBookmarkSelectedListener(this@MainActivity)
                }
            }
            R.id.action_calendar -> openFragment(FRAGMENT_CALENDAR) {
                CalendarFragment().apply {
                    setOnCalendarSelectedListener(this@MainActivity)
                }
            }
            R.id.action_contents -> openFragment(FRAGMENT_CONTENTS) {
                ContentsFragment().apply {
                    setOnBookSelectedListener(this@MainActivity)
                }
            }
            R.id.action_favorites -> openFragment(FRAGMENT_FAVORITE) {
                FavoriteFragment().apply {
                    setOnFavoriteSelectedListener(this@MainActivity)
                }
            }
            R.id.action_forum -> {
                try {
                    // Any failure to open the forum page, including the case where no app handles
                    // the intent, ends in a short snackbar.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forum_url))))
                } catch (e: Exception) {
                    Snackbar.make(findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.reader_error_forum, Snackbar.LENGTH_SHORT).show()
                }
            }
            R.id.action_help -> startActivity(Intent(this, HelpActivity::class.java))
            R.id.action_rating -> {
                try {
                    // Tries the app-store URI first. Only when no activity can handle it does it
                    // fall back to the web page of the same listing, and a snackbar appears if
                    // that also fails.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                    } catch (e2: Exception) {
                        Snackbar.make(findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.reader_error_rating, Snackbar.LENGTH_LONG).show()
                    }

                }
            }
            R.id.action_readings -> openFragment(FRAGMENT_READINGS) {
                ReadingsFragment().apply {
                    setOnReadingsSelectedListener(this@MainActivity)
                }
            }
            R.id.action_search -> openFragment(FRAGMENT_SEARCHES) {
                SearchFragment().apply {
                    setOnSearchResultsAvailableListener(this@MainActivity)
                }
            }
            // REQUEST_PREFERENCES is the request code onActivityResult checks before re-reading preferences.
            R.id.action_settings -> startActivityForResult(Intent(this, SettingsActivity::class.java), REQUEST_PREFERENCES)
            R.id.action_verses -> openFragment(FRAGMENT_VERSES) {
                // The fragment receives a validation pattern generated from currentMetadata at the
                // moment it is first created.
                VersesFragment.newInstance(currentMetadata.generateSearchValidationPattern()).apply {
                    setOnSearchQueryEnteredListener(this@MainActivity)
                }
            }
        }
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Activity pausing logic
     * Saves changes to database
     */
    override fun onPause() {
        // Skipped until metadata has loaded, so a pause during startup cannot overwrite the saved
        // tabs with the empty startup state.
        super.onPause()
        if (currentMetadata.isInitialized) {
            OptionsManager.setCurrentTabSelection(this, currentTabSelection)
            // Stores the scroll position of the visible page, so it is saved with its tab.
            currentReaderPageFragment?.let {
                currentLocationSet.scrollRatio = it.currentScrollRatio
            }
            // The write runs on a separate thread, but join blocks onPause until it finishes, so
            // the tabs are stored before the activity can go any further.
            val thread = Thread(Runnable {
                val dao = BibleDatabase.getInstance(this@MainActivity).readerTabDao
                val adapter = tabAdapter
                // Replaces all stored rows: locations are deleted first, then tabs, then every tab
                // is inserted again in spinner order.
                dao.deleteLocations()
                dao.deleteTabs()
                (0 until adapter.count).asSequence()
                        .map { adapter.getItem(it) }
                        .toList().run {
                            dao.insertTabsWithLocations(this)
                        }
            })
            thread.start()
            thread.join()
        }
    }

    /**
     * Callback method for returning from settings activity
     *
     * @param requestCode Result request code
     * @param resultCode  Result of settings activity
     * @param data        Not used here
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Preferences are reapplied and the pages rebuilt only when settings returned RESULT_OK;
        // the drawer check below runs for any returning activity.
        if (requestCode == REQUEST_PREFERENCES && resultCode == RESULT_OK) {
            updateFromPreferences()
            refreshTabContents(currentTabSelection)
        }
        //Open navigation drawer menu in case of blank content
        checkDrawerNeedsToOpen()
    }

    /**
     * Forcing status bar color on Lollipop, locking drawer and reader pages
     *
     * @param mode Created action mode
     */
    override fun onSupportActionModeStarted(mode: ActionMode) {
        // While text is selected, the status bar takes the accent color, and the drawer, pager and
        // header strip are locked so swipes cannot leave the page that holds the selection.
        super.onSupportActionModeStarted(mode)
        // statusBarColor exists only from Lollipop on, so older devices keep their color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val value = TypedValue()
            this@MainActivity.theme.resolveAttribute(R.attr.colorAccentDark, value, true)
            window.statusBarColor = value.data
        }
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<LockableViewPager>(R.id.main_reader_pages).isLocked = true
        findViewById<LockableTabLayout>(R.id.main_reader_headers).isLocked = true
    }

    /**
     * Restoring status bar color on Lollipop, unlocking drawer and reader pages
     *
     * @param mode Destroyed action mode
     */
    override fun onSupportActionModeFinished(mode: ActionMode) {
        // Undoes onSupportActionModeStarted: the primary dark color comes back and swiping works
        // again.
        super.onSupportActionModeFinished(mode)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val value = TypedValue()
            this@MainActivity.theme.resolveAttribute(R.attr.colorPrimaryDark, value, true)
            window.statusBarColor = value.data
        }
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        findViewById<LockableViewPager>(R.id.main_reader_pages).isLocked = false
        findViewById<LockableTabLayout>(R.id.main_reader_headers).isLocked = false
    }

    /**
     * Starts reader with settings provided either by user preferences or
     * by stored set in db
     *
     * @param position Position of tab to be refreshed
     */
    private fun refreshTabContents(position: Int) {
        // There are no tabs until initTabs has run, and spinner selections before that have
        // nothing to show.
        if (tabAdapter.isEmpty) {
            return
        }
        // Saves the scroll position of the tab being left, while currentLocationSet still refers
        // to it.
        currentReaderPageFragment?.let {
            currentLocationSet.scrollRatio = it.currentScrollRatio
        }
        // Clearing the adapter first removes the old pages before the new adapter is attached.
        findViewById<LockableViewPager>(R.id.main_reader_pages).adapter = null
        currentLocationSet = tabAdapter.getItem(position)
        // A blank tab shows the blank adapter without headers; anything else gets a limited or
        // unlimited adapter according to isLimited.
        if (currentLocationSet.isEmpty()) {
            findViewById<LockableViewPager>(R.id.main_reader_pages).adapter = ReaderBlankPagerAdapter(supportFragmentManager)
            findViewById<LockableTabLayout>(R.id.main_reader_headers).visibility = View.GONE
        } else {
            findViewById<LockableViewPager>(R.id.main_reader_pages).adapter =
                    if (currentLocationSet.isLimited) {
                        ReaderLimitedPagerAdapter(supportFragmentManager, currentMetadata, currentLocationSet, storedFragment, readerPageCommunicationCallback)
                    } else {
                        ReaderUnlimitedPagerAdapter(supportFragmentManager, currentMetadata, currentLocationSet, storedFragment, readerPageCommunicationCallback)
                    }
            // storedFragment is used by only the first adapter built after restore.
            storedFragment = null
            findViewById<LockableTabLayout>(R.id.main_reader_headers).visibility = View.VISIBLE
            val chapter = currentLocationSet.chapter
            // setCurrentItem to the current index fires no page-selected event, so the listener is
            // called directly. For example, with a saved chapter of 0 and a new adapter sitting at
            // 0, the tab name and chapter still get updated.
            if (findViewById<LockableViewPager>(R.id.main_reader_pages).currentItem == chapter) {
                onChapterPageChangeListener.onPageSelected(chapter)
            } else {
                findViewById<LockableViewPager>(R.id.main_reader_pages).setCurrentItem(chapter)
            }
        }
        // Full screen saved across recreation is reapplied here, once pages exist, and only once.
        if (pendingFullScreenRequest) {
            switchFullScreen(true)
            pendingFullScreenRequest = false
        }
    }

    /**
     * Fills the current tab when it is blank; otherwise appends the set as a new tab. This method
     * does not select the appended tab.
     */
    private fun navigateSingleSet(set: LocationSet) {
        if (currentLocationSet.isEmpty() && tabAdapter.count > 0) {
            tabAdapter.setItem(currentTabSelection, set)
            refreshTabContents(currentTabSelection)
        } else {
            tabAdapter.add(set)
        }
    }

    /**
     * Entity selection from content fragment
     *
     * @param book    Book index
     * @param chapter Chapter index
     */
    override fun onBookSelected(book: Int, chapter: Int) {
        // Builds the tab name from the book and chapter coordinates. The set is given this book
        // and chapter and the scroll value -1.0f.
        navigateSingleSet(LocationSet(currentMetadata.constructRuChapterCoords(book, chapter),
                book,
                chapter,
                -1.0f))
        hideFragment(FRAGMENT_CONTENTS)
    }

    /**
     * Listener for [SearchFragment] result clicks
     *
     * @param code   [LineCode] index object
     * @param coords Provided coordinates
     */
    override fun onSearchResultClicked(code: LineCode, coords: String) {
        // One location, limited to the chapter line of the hit. The set's chapter index is 0, the
        // first of its locations.
        navigateSingleSet(LocationSet(coords,
                listOf(
                        Location(code.book, code.chapter, ChapterFilter(code.line))
                ),
                0,
                -1.0f))
        hideFragment(FRAGMENT_SEARCHES)
    }

    /**
     * Callback for entering verse query
     *
     * @param query Verse query to be executed in the reader
     */
    override fun onVerseQueryEntered(query: String) {
        // An empty query only closes the verses fragment.
        if (query.isNotEmpty()) {
            SearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query)
        }
        hideFragment(FRAGMENT_VERSES)
    }

    /**
     * Callback for entering calendar link query
     *
     * @param link Verse query to be executed in the reader
     */
    override fun onCalendarLinkSelected(link: String) {
        // The calendar link is parsed by SearchTask the same way as a typed verse query.
        SearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link)
        hideFragment(FRAGMENT_CALENDAR)
    }

    /**
     * Callback for reading all calendar readings for a day
     *
     * @param year year of calendar day
     * @param month month of calendar day
     * @param day number of calendar day
     * @param readings List of coordinates to read
     */
    override fun onCalendarReadAll(year: Int, month: Int, day: Int, readings: Array<String>) {
        // All readings of the day go into one query joined with ";". The second parameter names
        // the tab with the date padded to dd.mm.yyyy, with month + 1 because the month arrives
        // zero-based. For example, day 7, month 2 and year 5 give "07.03.0005".
        SearchTask(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                readings.joinToString(";"),
                String.format("%02d.%02d.%04d", day, month + 1, year))
        hideFragment(FRAGMENT_CALENDAR)
    }

    /**
     * Navigate to selected readings
     *
     * @param set Location set to navigate to
     */
    override fun onReadingsSelected(set: LocationSet) {
        navigateSingleSet(set)
        hideFragment(FRAGMENT_READINGS)
    }

    /**
     * Bookmark selection callback
     *
     * @param bookmark Bookmark selected
     */
    override fun onBookmarkSelected(bookmark: Bookmark) {
        // The bookmark's locations are read from the database off the main thread;
        // OpenBookmarkTask then opens them.
        OpenBookmarkTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookmark)
        hideFragment(FRAGMENT_BOOKMARK)
    }

    /**
     * Favorite selection callback
     *
     * @param favorite Selected favorite
     */
    override fun onFavoriteSelected(favorite: Favorite) {
        // A favorite is reopened by parsing its stored coordinates, just like a verse query.
        SearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favorite.coords)
        hideFragment(FRAGMENT_FAVORITE)
    }

    /**
     * Async task performed on launch.
     * If application hasn't been configured yet, it copies book data to database
     * and updates config setting. If indexer version has been updated, it updates DB data even if app is
     * already configured. After that, it loads book metadata from db.
     * If everything went correctly, loads tab data
     */
    internal class LoadMetadataTask(activity: MainActivity) : AsyncTask<Void, Void, Metadata?>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * Loading dialog (should be closed after task execution)
         */
        private lateinit var dialog: AlertDialog

        /**
         * The dialog is not cancelable, so the user cannot reach the reader before metadata
         * exists. LoadTabsTask or the error branch dismisses it.
         */
        override fun onPreExecute() {
            activity.get()?.let {
                dialog = AlertDialog.Builder(it)
                        .setView(R.layout.dialog_loading)
                        .setCancelable(false)
                        .create()
                dialog.show()
            }
        }

        /**
         * Returns null when the activity is gone or when any step throws. onPostExecute then shows
         * the fatal error dialog.
         */
        override fun doInBackground(vararg params: Void): Metadata? {
            try {
                activity.get()?.let {
                    // On the first run, book and chapter rows are replaced with the bundled data,
                    // and the configured flag is set only after the inserts succeed.
                    if (!OptionsManager.isConfigured(it)) {
                        loadMetadata(it).run {
                            BibleDatabase.getInstance(it).bookDao.apply {
                                deleteChapters()
                                deleteBooks()
                                // Chapters are deleted before books, and the loaded array is
                                // spread into the vararg insert.
                                insertBooksWithChapters(*this@run)
                            }
                        }
                        OptionsManager.setConfigured(it)
                    }
                    // Reloads the indexer only when the stored version is lower. For example,
                    // stored 3 and bundled 4 reloads; equal versions skip it.
                    if (OptionsManager.getIndexerVersion(it) < loadBookIndexerVersion(it)) {
                        loadBookIndexer(it).run {
                            BibleDatabase.getInstance(it).indexerDao.apply {
                                deleteCoords()
                                deleteSpells()
                                insertSpells(spells)
                                insertCoords(coords)
                            }
                            // The version is stored only after both inserts succeed, so a failed
                            // reload is tried again on the next launch.
                            OptionsManager.setIndexerVersion(it, version)
                        }
                    }
                    // Metadata is always read back from the database, including on launches that
                    // skipped both imports.
                    return BibleDatabase.getInstance(it).bookDao.getMetadata()
                }
            } catch (e: Exception) {
            }
            return null
        }

        override fun onPostExecute(result: Metadata?) {
            activity.get()?.let {
                // The loading dialog is passed on to LoadTabsTask, so it stays up through both
                // loads. Without metadata the user can only exit.
                result?.let { metadata ->
                    it.currentMetadata = metadata
                    LoadTabsTask(it, dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } ?: run {
                    dialog.dismiss()
                    AlertDialog.Builder(it)
                            .setTitle(R.string.reader_error)
                            .setMessage(R.string.reader_error_metadata)
                            .setNegativeButton(R.string.action_exit, DialogInterface.OnClickListener { _, _ -> it.finish() })
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

    /**
     * Async task performed on launch.
     * Loads data about active tabs from database
     */
    private class LoadTabsTask(activity: MainActivity, dialog: AlertDialog) : AsyncTask<Void, Void, List<LocationSet>>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * Loading dialog (should be closed after task execution)
         */
        private val dialog: WeakReference<AlertDialog> = WeakReference(dialog)

        /**
         * Any failure gives an empty list, the same result as a first run with no saved tabs.
         */
        override fun doInBackground(vararg params: Void): List<LocationSet> {
            try {
                return BibleDatabase.getInstance(activity.get()!!).readerTabDao.getTabsWithLocations()
            } catch (e: Exception) {
            }
            return emptyList()
        }

        /**
         * The dialog is held weakly and dismissed only if it is still showing.
         */
        override fun onPostExecute(result: List<LocationSet>) {
            activity.get()?.let { activity ->
                dialog.get()?.let { dialog ->
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
                // An empty result becomes a single blank tab, so the spinner always has at least
                // one item. checkDrawerNeedsToOpen then opens the drawer for it.
                activity.initTabs(if (result.isEmpty()) listOf(LocationSet()) else result)
            }
        }

    }

    /**
     * Async task performed on bookmark add. It stores data about bookmark and related tab locations in DB.
     */
    private class AddBookmarkTask(activity: MainActivity, private val name: String, private val locationSet: LocationSet, private val group: BookmarkGroup) : AsyncTask<Void, Void, Long>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * Returns the new bookmark's id, or -1 when the activity is gone or the database throws.
         */
        override fun doInBackground(vararg params: Void): Long? {
            try {
                activity.get()?.let { activity ->
                    BibleDatabase.getInstance(activity).bookmarkDao.apply {
                        // A new group is inserted first so that its generated id exists before the
                        // bookmark refers to it.
                        if (group.isNew) {
                            group.id = insertGroup(group)
                        }
                        return insertBookmarkWithLocations(Bookmark().apply {
                            name = this@AddBookmarkTask.name
                            groupId = group.id
                            book = locationSet.book
                            chapter = locationSet.chapter
                            scrollRatio = locationSet.scrollRatio
                            locations = locationSet.locations
                            // Places the bookmark last in its group. For example, with a current
                            // maximum order of 4, the new bookmark gets 5.
                            ord = getMaxOrderInGroup(group.id) + 1
                        })
                    }
                }
            } catch (e: Exception) {
            }
            return -1L
        }

        /**
         * The broadcast and snackbar happen only when an id came back; a failure shows nothing.
         */
        override fun onPostExecute(result: Long) {
            super.onPostExecute(result)
            activity.get()?.let {
                if (result > -1L) {
                    LocalBroadcasts.notifyBookmarkAdded(it, result)
                    Snackbar.make(it.findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.bookmark_added, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private val addBookmarkDialogListener = object : AddBookmarkDialog.OnBookmarkAddListener {

        // Called by the bookmark dialog; the database work runs on the thread pool.
        override fun onBookmarkAdded(name: String, locationSet: LocationSet, group: BookmarkGroup) {
            AddBookmarkTask(this@MainActivity, name, locationSet, group).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Async task performed on favorite add. It stores favorite in DB.
     */
    private class AddFavoriteTask internal constructor(activity: MainActivity) : AsyncTask<Favorite, Void, Long>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * Stores the single favorite passed in and returns its id, or -1 on any failure.
         */
        override fun doInBackground(vararg params: Favorite): Long? {
            try {
                return BibleDatabase.getInstance(activity.get()!!).favoriteDao.insertFavorite(params[0])
            } catch (e: Exception) {
            }
            return -1L
        }

        override fun onPostExecute(result: Long) {
            activity.get()?.let {
                // Other screens learn about the new favorite through the local broadcast with its
                // id.
                if (result > -1L) {
                    LocalBroadcasts.notifyFavoriteAdded(it, result)
                    Snackbar.make(it.findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.favorite_added, Snackbar.LENGTH_SHORT).show()
                }
            }
        }

    }

    internal val addFavoriteDialogListener = object : AddFavoriteDialog.OnFavoriteAddListener {
        override fun onAddClicked(favorite: Favorite) {
            // Stores the favorite built by the dialog through AddFavoriteTask.
            AddFavoriteTask(this@MainActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favorite)
        }
    }

    /**
     * Async task performed on verse query enter. It parses query (which in the end is corresponding coordinates) and
     * executes it in the reader
     */
    private class SearchTask internal constructor(activity: MainActivity) : AsyncTask<String, Void, LocationSet?>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * params[0] is the query parsed against currentMetadata. An optional params[1] replaces
         * the resulting set's name, as the calendar day label does. A parse failure gives null.
         */
        override fun doInBackground(vararg params: String): LocationSet? {
            try {
                return parseSearchString(activity.get()!!.currentMetadata, params[0]).apply {
                    params.getOrNull(1)?.let {
                        name = it
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        /**
         * Success opens the set through navigateSingleSet; null shows a search error snackbar.
         */
        override fun onPostExecute(result: LocationSet?) {
            activity.get()?.let { activity ->
                result?.let {
                    activity.navigateSingleSet(it)
                } ?: run {
                    Snackbar.make(activity.findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.reader_error_search, Snackbar.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Async task performed on opening bookmark.
     * Loads bookmark locations from DB and builds location set from them
     */
    private class OpenBookmarkTask(activity: MainActivity) : AsyncTask<Bookmark, Void, LocationSet?>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * Only the first bookmark passed is opened; any failure gives null.
         */
        override fun doInBackground(vararg params: Bookmark): LocationSet? {
            try {
                params[0].apply {
                    return BibleDatabase.getInstance(activity.get()!!).bookmarkDao.getBookmarkLocations(id).let {
                        // A bookmark without stored locations falls back to its book and chapter;
                        // otherwise its locations are opened on the stored page with the saved
                        // scroll ratio.
                        if (it == null || it.isEmpty()) {
                            LocationSet(name, book, chapter, scrollRatio)
                        } else {
                            LocationSet(name, it, chapter, scrollRatio)
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        /**
         * A null result means the bookmark could not be read, and only a snackbar reports it.
         */
        override fun onPostExecute(result: LocationSet?) {
            activity.get()?.let { activity ->
                result?.let {
                    activity.navigateSingleSet(it)
                } ?: run {
                    Snackbar.make(activity.findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.bookmark_load_error, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Callback for actions requested by reader page fragments
     */
    private val readerPageCommunicationCallback = object : ReaderPageFragment.ActivityCommunicationCallback {
        // Reader pages may always add their own menu items in this activity.
        override fun getCanPopulateMenu() = true

        override fun isFullScreen() = this@MainActivity.isFullScreen

        override fun startActionMode(callback: ActionMode.Callback) = startSupportActionMode(callback)

        // The favorites of one book chapter are read from the database on the calling thread and
        // returned as a set.
        override fun getFavorites(book: Int, chapter: Int) =
                BibleDatabase.getInstance(this@MainActivity).favoriteDao.getFavorites(book, chapter).toSet()

        // Shows the selected word in the reused dictionary toast, in the CS font set by
        // updateFromPreferences.
        override fun searchDictWord(word: String) {
            dictionaryText.text = word
            dictionaryToast.show()
        }

        override fun switchFullScreen(isFull: Boolean) {
            this@MainActivity.switchFullScreen(isFull)
        }

        // CS text goes through the confirmation dialog while its preference is on; all other text
        // is copied at once, as if the dialog had been confirmed without "do not show again".
        override fun copySelection(text: String, isCs: Boolean) {
            if (isCs && OptionsManager.isShowCopyCsTextDialog(this@MainActivity)) {
                CopyCsTextDialog.newInstance(text).apply {
                    setOnProceedListener(copyCsTextDialogListener)
                }.show(supportFragmentManager, TAG_COPY_CS_TEXT_DIALOG)
            } else {
                copyCsTextDialogListener.onProceed(text, false)
            }
        }

        // Shown under a tag so that onResume can reattach addFavoriteDialogListener after
        // recreation.
        override fun addFavorite(text: String, coords: String, book: Int, chapter: Int, selection: TextSelection) {
            AddFavoriteDialog.newInstance(text, coords, book, chapter, selection).apply {
                setOnFavoriteAddListener(addFavoriteDialogListener)
            }.show(supportFragmentManager, TAG_ADD_FAVORITE_DIALOG)
        }

        // Shown under a tag so that onResume can reattach addReportDialogListener after
        // recreation.
        override fun addReport(text: String, coords: String, book: Int, chapter: Int, isCs: Boolean) {
            AddReportDialog.newInstance(text, coords, book, chapter, isCs).apply {
                setOnReportAddListener(addReportDialogListener)
            }.show(supportFragmentManager, TAG_ADD_REPORT_DIALOG)
        }
    }

    internal val copyCsTextDialogListener = object : CopyCsTextDialog.OnProceedListener {
        // Copies the text as plain text labelled with the app name. Choosing "do not show again"
        // turns the CS copy dialog off for later copies.
        override fun onProceed(text: String, doNotShowAgain: Boolean) {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
            if (doNotShowAgain) {
                OptionsManager.disableCopyCsTextDialog(this@MainActivity)
            }
        }
    }

    internal val addReportDialogListener = object : AddReportDialog.OnReportAddListener {
        // Stores the report built by the dialog through AddReportTask.
        override fun onAddClicked(report: Report) {
            AddReportTask(this@MainActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, report)
        }
    }

    /**
     * Async task performed on error report add. It stores report in DB and start corresponding service.
     */
    internal class AddReportTask(activity: MainActivity) : AsyncTask<Report, Void, Long>() {

        /**
         * WeakReference to main activity
         */
        private val activity: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * Stores the single report passed in and returns its row id, or -1 on any failure.
         */
        override fun doInBackground(vararg params: Report): Long? {
            try {
                return BibleDatabase.getInstance(activity.get()!!).reportDao.insertReport(params[0])
            } catch (e: Exception) {
            }
            return -1L
        }

        /**
         * On success the snackbar confirms and SendReportService is started again, so the new
         * report is picked up without waiting for the next launch.
         */
        override fun onPostExecute(result: Long) {
            activity.get()?.let {
                if (result > -1L) {
                    Snackbar.make(it.findViewById<View>(R.id.drawer_layout) as DrawerLayout, R.string.report_added, Snackbar.LENGTH_SHORT).show()
                    it.startService(Intent(it, SendReportService::class.java))
                }
            }
        }

    }

}
