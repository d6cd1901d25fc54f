/*
 * Checks a first launch: one empty tab shown through the blank pager adapter, the drawer open, no
 * alert left showing, the options marked as configured, and the book table filled.
 */
package org.tormetec.bibcs4.activity

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.ReaderBlankPagerAdapter
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.util.OptionsManager

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstRunLoadsBooksAndShowsOneBlankTabWithTheDrawerOpen() {
        val activity = startMain().get()
        val tabs = activity.tabs()
        assertEquals(1, tabs.count)
        assertTrue(tabs.getItem(0).isEmpty())
        assertTrue(activity.findViewById<ViewPager>(R.id.main_reader_pages).adapter is ReaderBlankPagerAdapter)
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(GravityCompat.START))
        // The latest alert may be null or one already dismissed; takeIf keeps it only while it
        // shows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing })
        assertTrue(OptionsManager.isConfigured(activity))
        val books = query { bookDao.getBooks() }
        // Books come in ord order 1 to 77, so index 50 holds book 51, the one the report test
        // sends for Мф.
        assertEquals((1..77).toList(), books.map { it.ord })
        assertEquals("Мф", books[50].ruShortName)
    }
}
