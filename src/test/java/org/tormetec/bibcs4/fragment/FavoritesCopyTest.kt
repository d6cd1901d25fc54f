/*
 * Exercises favourites and copying on a rendered chapter page, using Robolectric's native graphics
 * so drawing yields real pixels. markedPixels draws the page into a bitmap and counts the pixels
 * that match the favourites highlight, so tests can see marks appear and disappear from the output
 * alone. favorites and clipText read back the stored rows and the clipboard. Each test
 * long-presses or taps page coordinates that fall on known words, chooses a selection action, then
 * checks the database, the page's pixels, the favourites list and the tabs in turn.
 */
package org.tormetec.bibcs4.fragment

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.chooseMenuItem
import org.tormetec.bibcs4.chooseSelectionAction
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.findText
import org.tormetec.bibcs4.longPress
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.openChapter
import org.tormetec.bibcs4.query
import org.tormetec.bibcs4.shows
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.swipe
import org.tormetec.bibcs4.tabs
import org.tormetec.bibcs4.tap
import org.tormetec.bibcs4.waitUntil
import org.tormetec.bibcs4.widget.ReaderPageView
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesCopyTest {

    /** Counts the page's pixels painted with the favourites colour over the page background. */
    private fun ReaderPageView.markedPixels(): Int {
        // The theme attribute is resolved to its colour value, which may be translucent.
        val favorites = TypedValue().also { context.theme.resolveAttribute(R.attr.colorFavorites, it, true) }.data
        // Puts the favourites colour over the day background, giving the colour a marked pixel
        // actually shows on screen.
        val marked = ColorUtils.compositeColors(favorites, context.getColor(R.color.set_color_day_back_default))
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp))
        // Only the red, green and blue bytes are compared, and alpha is ignored; each may differ
        // by up to 2, so if the expected red is 200, reds from 198 to 202 count.
        val pixels = IntArray(width * height).also { bmp.getPixels(it, 0, width, 0, 0, width, height) }
        // Blending may round a channel either way.
        return pixels.count { p -> listOf(16, 8, 0).all { abs((p shr it and 0xff) - (marked shr it and 0xff)) <= 2 } }
    }

    private val Activity.favorites: List<Favorite>
        get() = query { favoriteDao.getFavorites() }

    private val Activity.clipText: String?
        get() = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun anAddedFavouriteIsStoredMarkedOnThePageListedAndOpensInATab() {
        val activity = startMain().get()
        val view = activity.openChapter(1, "От Матфея святое благовествование", 1)
        // Before any favourite exists, no pixel may match.
        assertEquals(0, view.markedPixels())
        // The first word of Мф.1:2, "Авраамъ".
        view.longPress(35f, 230f)
        activity.chooseSelectionAction(R.id.action_add_favorite)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.favorite_comment)!!.setText("родословие")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.drawFrame(); activity.shows(activity.getString(R.string.favorite_added)) }
        val stored = activity.favorites.single()
        assertEquals(listOf("Мф.1:2", "Авраамъ", "родословие"), listOf(stored.coords, stored.text, stored.comment))
        assertEquals(listOf(51, 1), listOf(stored.book, stored.chapter))
        assertEquals(listOf(1, 0, 1, 6), stored.selection.toIntArray().toList())
        // The mark appears only after the page redraws, so each poll draws a frame first.
        waitUntil { activity.drawFrame(); view.markedPixels() > 0 }
        // A tap on the marked word shows its comment.
        view.tap(35f, 230f)
        val comment = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(comment.isShowing && comment.findViewById<TextView>(android.R.id.message)!!.text == "родословие")
        comment.dismiss()

        activity.chooseDrawerItem(R.id.action_favorites)
        val list = activity.findViewById<RecyclerView>(R.id.favorite_list)
        waitUntil { activity.drawFrame(); list.childCount == 1 }
        assertTrue(list.findText("родословие") != null && list.findText("Авраамъ") != null)
        // Climbs from the found text up to the list's direct child, which is the clickable row; it
        // is a lambda so each call finds the row's current view.
        val row = { list.findText("Мф.1:2")!!.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent == list } } }
        // Taps while the list updates, before its next layout, find no position and do nothing.
        val stale = row()
        list.adapter!!.notifyDataSetChanged()
        stale.performClick()
        // The expand button of a stale row is ignored as well.
        stale.findViewById<View>(R.id.favorite_expand).performClick()
        activity.drawFrame()
        // Neither stale click opened a tab.
        assertEquals(1, activity.tabs().count)
        row().performClick()
        val tabs = activity.tabs()
        waitUntil { tabs.count == 2 }
        // The new tab is named by the favourite's coordinates.
        assertEquals("Мф.1:2", tabs.getItem(1).name)
    }

    @Test
    fun aSwipedFavouriteIsDeletedAndClearingRemovesTheRestWithTheirMarks() {
        val activity = startMain().get()
        fun favorite(line: Int, text: String) = Favorite().apply {
            book = 51; chapter = 1; coords = "Мф.1:${line + 1}"; this.text = text
            selection = TextSelection(line, 0, line, text.length - 1)
        }
        query { favoriteDao.run {
            // Stored straight through the DAO, so the page's marks must come from rows that
            // already exist when the chapter opens.
            insertFavorite(favorite(0, "(За?")); insertFavorite(favorite(1, "Авраамъ")) } }
        val view = activity.openChapter(1, "От Матфея святое благовествование", 1)
        waitUntil { activity.drawFrame(); view.markedPixels() > 0 }
        // Kept as a baseline: after one deletion the count must fall but stay above zero.
        val bothMarked = view.markedPixels()
        activity.chooseDrawerItem(R.id.action_favorites)
        val list = activity.findViewById<RecyclerView>(R.id.favorite_list)
        waitUntil { activity.drawFrame(); list.childCount == 2 }
        val row = list.findText("Мф.1:2")!!.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent == list } }
        // A swipe deletes that favourite from storage, not only from the list.
        list.swipe(row)
        waitUntil { activity.drawFrame(); activity.favorites.size == 1 }
        assertEquals("Мф.1:1", activity.favorites.single().coords)
        waitUntil { activity.drawFrame(); list.childCount == 1 }
        waitUntil { view.markedPixels() in 1 until bothMarked }

        // Clearing all favourites asks for confirmation first, which the next click gives.
        activity.chooseMenuItem(R.id.action_discard)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.drawFrame(); activity.favorites.isEmpty() }
        waitUntil { activity.drawFrame(); list.childCount == 0 && activity.findViewById<View>(R.id.favorite_empty).isShown }
        // Clearing also removes the marks from a page that is already open.
        waitUntil { view.markedPixels() == 0 }
    }

    @Test
    fun copyPutsTheSelectionOnTheClipboardAfterTheCsDialogUntilItIsDeclined() {
        val activity = startMain().get()
        val view = activity.openChapter(1, "От Матфея святое благовествование", 1)
        // Russian text needs no dialog: the first word of Мф.1:1 in the Russian column.
        view.longPress(205f, 45f)
        activity.chooseSelectionAction(R.id.action_copy)
        // Text in the Russian column goes to the clipboard at once.
        assertEquals("Родословие", activity.clipText)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        // "Авраамъ", beside its Russian text.
        view.longPress(35f, 230f)
        activity.chooseSelectionAction(R.id.action_copy)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // While the dialog is showing, the clipboard still holds the previous copy.
        assertEquals("Родословие", activity.clipText)
        // Ticking the reminder box before confirming is what stops the dialog from showing again.
        dialog.findViewById<CheckBox>(R.id.copy_cs_text_reminder)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals("Авраамъ", activity.clipText)
        // Once declined, the dialog is not shown again.
        activity.drawFrame()
        view.longPress(40f, 250f)
        activity.chooseSelectionAction(R.id.action_copy)
        assertFalse(ShadowDialog.getLatestDialog()!!.isShowing)
        // The copy goes through at once, with no dialog in between.
        assertEquals("роди", activity.clipText)
    }
}
