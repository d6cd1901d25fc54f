package org.tormetec.bibcs4

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.adapter.ReaderLimitedPagerAdapter
import org.tormetec.bibcs4.adapter.ReaderPagerAdapter
import org.tormetec.bibcs4.adapter.ReaderTabAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.widget.LockableViewPager
import org.tormetec.bibcs4.widget.ReaderPageView
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/** Runs the main looper until [done] holds, letting the app's AsyncTasks (real threads) finish; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * Robolectric gives every test a new data folder but keeps static state: the database singleton of an earlier test
 * is dropped, so that each test starts as a first run.
 */
fun forgetDatabase() {
    val field = BibleDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as BibleDatabase?)?.close()
    field.set(null, null)
}

/** Starts MainActivity as a first run and waits until its books and tabs are loaded. */
fun startMain(): ActivityController<MainActivity> {
    forgetDatabase()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil { controller.get().findViewById<AppCompatSpinner>(R.id.main_tabs).adapter.count > 0 }
    controller.get().drawFrame()
    return controller
}

/** Advances the clock by a second and draws the window once: the drawer's slide and other scrollers advance on draw passes. */
fun Activity.drawFrame() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val root = window.decorView
    root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
}

/** Chooses an item of the navigation drawer, as a tap on it does. */
fun Activity.chooseDrawerItem(id: Int) {
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
    waitUntil { true }
}

/** Draws the activity's whole window into a PNG; needs @GraphicsMode(NATIVE). */
fun Activity.saveScreenshot(path: String): File {
    val root = window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val f = File(path).absoluteFile
    f.parentFile.mkdirs()
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

/** Makes Robolectric's spinner report a selection as the real one does (once, after layout) while a test runs. */
class RealSpinnerSelection : ExternalResource() {
    override fun before() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    override fun after() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }
}

/** Runs [block] on the app's database off the main thread, as Room requires, and hands back its result or exception. */
fun <T> query(block: BibleDatabase.() -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching { BibleDatabase.getInstance(RuntimeEnvironment.getApplication()).block() } }.join()
    return result!!.getOrThrow()
}

/** The shown TextView under this view whose text is [text], or null. */
fun View.findText(text: String): View? = when {
    this is TextView && this.text.toString() == text && isShown -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

/** True if a shown view of the window shows [text], as a snackbar does. */
fun Activity.shows(text: String): Boolean = window.decorView.findText(text) != null

/** Waits until a dialog is showing and returns it. */
fun latestDialog(): AlertDialog {
    waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** The reader's tabs, as the spinner of the toolbar holds them. */
fun Activity.tabs() = findViewById<AppCompatSpinner>(R.id.main_tabs).adapter as ReaderTabAdapter

/** The name of the set the reader pages show. */
fun Activity.shownSet() = (findViewById<ViewPager>(R.id.main_reader_pages).adapter as? ReaderLimitedPagerAdapter)?.title

/** The page view of the reader's current page. */
val MainActivity.pageView: ReaderPageView
    get() = findViewById<LockableViewPager>(R.id.main_reader_pages).let {
        (it.adapter as ReaderPagerAdapter).getFragment(it.currentItem)!!.view!!.findViewById(R.id.reader_page_view)
    }

/** Waits until the current reader page has laid out its text. */
fun MainActivity.waitForPage() {
    waitUntil { drawFrame(); runCatching { pageView.getScrollRatio() >= 0f }.getOrDefault(false) }
}

/** Opens Contents from the drawer, taps the book [name] in the testament [tab] and accepts chapter [chapter]; returns its page view. */
fun MainActivity.openChapter(tab: Int, name: String, chapter: Int): ReaderPageView {
    chooseDrawerItem(R.id.action_contents)
    findViewById<TabLayout>(R.id.contents_tabs).getTabAt(tab)!!.select()
    val pages = findViewById<ViewPager>(R.id.contents_pages)
    waitUntil { drawFrame(); pages.findText(if (tab == 0) "Бытие" else "Деяния святых апостолов") != null }
    if (pages.findText(name) == null) {
        (0 until pages.childCount).map { pages.getChildAt(it).findViewById<RecyclerView>(R.id.list) }
                .forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        drawFrame()
    }
    (pages.findText(name)!!.parent as View).performClick()
    val dialog = latestDialog()
    waitUntil { dialog.findViewById<RecyclerView>(R.id.list)!!.childCount > 0 }
    (dialog.findViewById<View>(R.id.list)!!.findText(chapter.toString())!!.parent as View).performClick()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitForPage()
    return pageView
}

/** Opens the overflow menu, which prepares it, and chooses the item [id]. */
fun Activity.chooseMenuItem(id: Int) {
    invalidateOptionsMenu()
    waitUntil { true }
    findViewById<Toolbar>(R.id.main_toolbar).menu.performIdentifierAction(id, 0)
    waitUntil { true }
    drawFrame()
}

/** Chooses an item of the selection's action bar (shown or in its overflow). */
fun Activity.chooseSelectionAction(id: Int) {
    fun View.menuView(): ActionMenuView? = when {
        this is ActionMenuView && isShown && menu.findItem(id) != null -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).menuView() }
        else -> null
    }
    window.decorView.menuView()!!.menu.performIdentifierAction(id, 0)
    waitUntil { true }
    drawFrame()
}

/** Presses and releases the Back key, then draws two frames. */
fun Activity.pressBack() {
    window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    repeat(2) { drawFrame() }
}

/** Taps (x, y) of this view, as a finger does. */
fun View.tap(x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    waitUntil { true }
}

/** Swipes the list's [row] to the right across the whole width, as a finger does. */
fun RecyclerView.swipe(row: View) {
    val t = SystemClock.uptimeMillis()
    val y = row.top + row.height / 2f
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, y, 0))
    for (i in 1..10) {
        dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5f + width * i / 10f, y, 0))
    }
    dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, width.toFloat(), y, 0))
}

/** Holds a finger on (x, y) past the long-press timeout. */
fun View.longPress(x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
    dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    waitUntil { true }
}
