package org.tormetec.bibcs4.activity

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.ReaderPagerAdapter
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.model.Report
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.waitUntil
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread

/** ServerConnector reads the server's address once per process: one port for every test of the run. */
private val port: Int = System.getProperty("bibcs.server")?.let { URL(it).port }
        ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("bibcs.server", "http://127.0.0.1:$it/bibcs/") }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendReportTest {

    private var server: Process? = null

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    /** Starts the report server of stubs/ on [port]; it keeps each report as a line of [file]. */
    private fun startServer(file: File) {
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ReportServer.java", "$port", file.path)
                .redirectErrorStream(true).start()
        server!!.inputStream.bufferedReader().readLine()
    }

    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text && isShown -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /**
     * Opens Мф.1 from the contents, long-presses its first word of verse 2 and reports it with [comment]; returns the
     * activity once the report is stored and the sending service has been started.
     */
    private fun reportFromReaderPage(comment: String): MainActivity {
        val activity = startMain().get()
        activity.chooseDrawerItem(R.id.action_contents)
        activity.findViewById<TabLayout>(R.id.contents_tabs).getTabAt(1)!!.select()
        val name = "От Матфея святое благовествование"
        waitUntil { activity.drawFrame(); activity.findViewById<View>(R.id.contents_pages).findText(name) != null }
        (activity.findViewById<View>(R.id.contents_pages).findText(name)!!.parent as View).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val chapters = ShadowDialog.getLatestDialog() as AlertDialog
        waitUntil { chapters.findViewById<RecyclerView>(R.id.list)!!.childCount > 0 }
        chapters.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val pager = activity.findViewById<ViewPager>(R.id.main_reader_pages)
        val page = { (pager.adapter as? ReaderPagerAdapter)?.getFragment(pager.currentItem)?.view }
        waitUntil { activity.drawFrame(); page()?.findViewById<View>(R.id.reader_page_progress)?.visibility == View.GONE }
        activity.drawFrame()
        val view = page()!!.findViewById<View>(R.id.reader_page_view)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 35f, 230f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 35f, 230f, 0))
        waitUntil { true }
        fun View.selectionMenu(): ActionMenuView? = when {
            this is ActionMenuView && isShown && menu.findItem(R.id.action_mistake) != null -> this
            this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).selectionMenu() }
            else -> null
        }
        activity.window.decorView.selectionMenu()!!.menu.performIdentifierAction(R.id.action_mistake, 0)
        waitUntil { true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.report_comment)!!.setText(comment)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.drawFrame(); activity.window.decorView.findText(activity.getString(R.string.report_added)) != null }
        return activity
    }

    /** Runs the sending service as Android does on its start command, and waits until it has stopped. */
    private fun MainActivity.sendReports() {
        val intent = shadowOf(this).nextStartedService
        assertEquals(SendReportService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(SendReportService::class.java, intent).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    private val MainActivity.reports: List<Report>
        get() {
            var result = emptyList<Report>()
            thread { result = BibleDatabase.getInstance(this).reportDao.getReports() }.join()
            return result
        }

    @Test
    fun aReportFromTheReaderPageReachesTheServerAndLeavesTheDatabase() {
        val file = File.createTempFile("reports", ".jsonl").apply { delete() }
        startServer(file)
        val activity = reportFromReaderPage("опечатка")
        assertEquals(1, activity.reports.size)
        activity.sendReports()
        assertTrue(activity.reports.isEmpty())
        assertEquals(listOf("""{"book":51,"chapter":1,"cs":true,"text":"Авраамъ","coords":"Мф.1:2","comment":"опечатка"}"""),
                file.readLines())
    }

    @Test
    fun aReportStaysWhileTheServerIsDown() {
        val activity = reportFromReaderPage("")
        activity.sendReports()
        assertEquals(listOf("Мф.1:2"), activity.reports.map { it.coords })
    }
}
