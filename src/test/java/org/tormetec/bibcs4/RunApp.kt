package org.tormetec.bibcs4

import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the real MainActivity under Robolectric (each run is a first run: one blank tab, the drawer
 * open); prints what the screen shows and saves a screenshot.   mvn -q test -Dtest=RunApp     (screenshot: target/screenshots/app.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    @Test
    fun run() {
        val activity = startMain().get()
        val tabs = activity.findViewById<AppCompatSpinner>(R.id.main_tabs)
        val out = System.getProperty("screenshot", "target/screenshots/app.png")
        println("Screenshot: " + activity.saveScreenshot(out))
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        println("Tab: " + (tabs.selectedView as? TextView)?.text + " (" + tabs.adapter.count + " tab(s))")
        if (drawer.isDrawerVisible(GravityCompat.START)) {
            val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
            println("Drawer open: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).title })
        }
    }
}
