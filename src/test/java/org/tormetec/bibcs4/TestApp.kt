package org.tormetec.bibcs4

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.db.BibleDatabase
import java.io.File
import java.time.Duration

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
