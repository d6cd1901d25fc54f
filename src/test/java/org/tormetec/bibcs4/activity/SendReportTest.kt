package org.tormetec.bibcs4.activity

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
import org.tormetec.bibcs4.chooseSelectionAction
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.longPress
import org.tormetec.bibcs4.model.Report
import org.tormetec.bibcs4.openChapter
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.shows
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.waitUntil
import java.io.File
import java.net.ServerSocket
import java.net.URL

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

    /**
     * Opens Мф.1 from the contents, long-presses its first word of verse 2 and reports it with [comment]; returns the
     * activity once the report is stored and the sending service has been started.
     */
    private fun reportFromReaderPage(comment: String): MainActivity {
        val activity = startMain().get()
        activity.openChapter(1, "От Матфея святое благовествование", 1).longPress(35f, 230f)
        activity.chooseSelectionAction(R.id.action_mistake)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.report_comment)!!.setText(comment)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.drawFrame(); activity.shows(activity.getString(R.string.report_added)) }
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
        get() = query { reportDao.getReports() }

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
