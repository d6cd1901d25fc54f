/*
 * Drives the reader page of a started MainActivity through two touch features and checks what they
 * show. The first test switches the parallel column on and taps a reference in it. It then reads
 * the verses the column holds and expects Back to hide the column without finishing the activity.
 * The second test enters dictionary mode from the menu and expects Back to leave it, then taps a
 * word and reads the toast. Both tests find their tap points by reading private ReaderPageView
 * fields through reflection, so renaming those fields breaks the tests only at run time.
 */
package org.tormetec.bibcs4.fragment

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.activity.MainActivity
import org.tormetec.bibcs4.adapter.ReaderPagerAdapter
import org.tormetec.bibcs4.chooseMenuItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.openChapter
import org.tormetec.bibcs4.pressBack
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.tap
import org.tormetec.bibcs4.waitUntil
import org.tormetec.bibcs4.widget.ReaderPageView
import org.tormetec.bibcs4.widget.ReaderParallelView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParallelDictionaryTest {

    /** The current reader page, once its chapter is loaded and drawn. */
    private fun MainActivity.currentPage(): View {
        val pager = findViewById<ViewPager>(R.id.main_reader_pages)
        // This is a lambda rather than a value because the fragment and its view may not exist
        // yet, so every check looks them up again through the adapter.
        val page = { (pager.adapter as? ReaderPagerAdapter)?.getFragment(pager.currentItem)?.view }
        // The page counts as loaded once its progress view is GONE, and a frame is drawn on every
        // check.
        waitUntil { drawFrame(); page()?.findViewById<View>(R.id.reader_page_progress)?.visibility == View.GONE }
        drawFrame()
        // The non-null assertion throws if the page is gone after the wait.
        return page()!!
    }

    /**
     * getDeclaredField looks only at the view's own class, not its superclasses. The cast to T is
     * unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> View.field(name: String): T =
            javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun theSwitchedOnColumnShowsTheVersesOfATappedReferenceAndBackClosesThem() {
        val activity = startMain().get()
        activity.openChapter(1, "От Марка святое благовествование", 1)
        activity.currentPage()
        // Russian text and references off before аИн.1 is first loaded: the column is switched on
        // for it and is measured without any Russian text.
        activity.chooseMenuItem(R.id.action_russian_disabled)
        activity.chooseMenuItem(R.id.action_parallel)
        activity.openChapter(1, "Первое послание Иоанна", 1)
        activity.chooseMenuItem(R.id.action_parallel)
        val page = activity.currentPage()
        val view = page.findViewById<ReaderPageView>(R.id.reader_page_view)
        // The tap lands halfway between the left and right offsets of the parallel column.
        val x = (view.field<Float>("parLeftOffsetX") + view.field<Float>("parRightOffsetX")) / 2
        // аИн.1:1 refers to Ин.1:1-2.
        view.tap(x, view.field<SparseArray<Float>>("lineOrdinates")[0] + view.field<Float>("parOffsetY") + 5)
        val parallel = page.findViewById<ReaderParallelView>(R.id.reader_parallel_view)
        // The column turns visible only after the tapped reference's verses are loaded, so the
        // test waits instead of checking at once.
        waitUntil { activity.drawFrame(); parallel.visibility == View.VISIBLE }
        // Once opened, the column fills the page, though its two verses are shorter.
        activity.drawFrame()
        // MATCH_PARENT shows the column was stretched to the page height rather than sized to its
        // verses.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, parallel.layoutParams.height)
        val lines = parallel.field<List<Line>>("text")
        assertEquals(listOf("Ин.1:1", "Ин.1:2"), lines.map { it.number })
        assertEquals("Оно было в начале у Бога.", lines[1].ruText)
        activity.pressBack()
        waitUntil { activity.drawFrame(); parallel.visibility != View.VISIBLE }
        // Back is consumed by closing the column, so the activity is not finishing.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aTappedWordInDictionaryModeReachesTheToastAndBackLeavesTheModeFirst() {
        val activity = startMain().get()
        activity.openChapter(1, "От Марка святое благовествование", 1)
        val view = activity.currentPage().findViewById<ReaderPageView>(R.id.reader_page_view)
        activity.chooseMenuItem(R.id.action_lookup_dictionary)
        assertTrue(view.isDictMode)
        // The first Back only leaves dictionary mode, and the activity stays open.
        activity.pressBack()
        assertFalse(view.isDictMode)
        assertFalse(activity.isFinishing)
        activity.chooseMenuItem(R.id.action_lookup_dictionary)
        // The first word of Мк.1:2, "Якоже".
        val y = view.field<SparseArray<Float>>("lineOrdinates")[1] + 5
        view.tap(view.field<Float>("csTextOffsetX") + 5, y)
        // The latest toast is expected to carry a TextView whose text is exactly the tapped word.
        assertEquals("Якоже", (ShadowToast.getLatestToast().view as TextView).text.toString())
        // A lookup ends dictionary mode by itself, without a Back press.
        assertFalse(view.isDictMode)
    }
}
