/*
 * Robolectric tests of the settings screen, the help page and the forum and rating drawer items,
 * all reached from the drawer of a freshly started MainActivity. openSettings records the intent
 * it catches in settingsRequest so that a test can later hand SettingsActivity's result back to
 * MainActivity under the same request. row scrolls the preference list to a key and waits until
 * its view exists; tap and accept build on it to open a preference's dialog and confirm it. Stored
 * values are read back from the default SharedPreferences, the same store the dialogs write to.
 */
package org.tormetec.bibcs4.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.chooseDrawerItem
import org.tormetec.bibcs4.drawFrame
import org.tormetec.bibcs4.findText
import org.tormetec.bibcs4.latestDialog
import org.tormetec.bibcs4.openChapter
import org.tormetec.bibcs4.pageView
import org.tormetec.bibcs4.shows
import org.tormetec.bibcs4.startMain
import org.tormetec.bibcs4.waitForPage
import org.tormetec.bibcs4.waitUntil
import org.tormetec.bibcs4.widget.ReaderPageView

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Set only by openSettings; receiveResult needs this exact intent to match the pending
     * request, so openSettings must run before it is read, or lateinit throws.
     */
    private lateinit var settingsRequest: Intent

    /** Chooses Settings in the drawer and starts the activity it asks for. */
    private fun MainActivity.openSettings(): SettingsActivity {
        chooseDrawerItem(R.id.action_settings)
        // Robolectric only records the start instead of launching anything, so the activity is
        // built from the recorded intent and brought up with setup, which runs create, start and
        // resume.
        settingsRequest = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, settingsRequest.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, settingsRequest).setup().get()
    }

    /** The row of the preference [key], scrolled into view. */
    private fun SettingsActivity.row(key: String): View {
        // The cast fails if the fragment was added under another tag or type.
        val fragment = supportFragmentManager.findFragmentByTag("SETTINGS") as SettingsActivity.SettingsFragment
        val list = fragment.listView
        // The adapter position counts every row of the flattened list, category headers included,
        // so it can differ from the preference's place in its own group.
        val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
        list.scrollToPosition(position)
        // A scrolled-to row has no view holder until layout has bound it, so the lookup is
        // repeated until it returns a holder.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the row of the preference [key] and returns the dialog it opens. */
    private fun SettingsActivity.tap(key: String): AlertDialog {
        // Clicking the row runs the preference's own click handling, which is what opens its
        // dialog.
        row(key).performClick()
        return latestDialog()
    }

    private fun SettingsActivity.accept(dialog: AlertDialog) {
        // The test waits for the dismissal so that the dialog's closing handling has run before
        // the caller reads the stored value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    /** Points of the page where Russian text is hit. */
    private fun ReaderPageView.russianHits() = (0 until width step 8).sumOf { x ->
        (0 until height step 8).count { y -> getRuItemAt(x.toFloat(), y.toFloat(), ReaderPageView.IFMode.PLAIN) != null }
    }

    /**
     * A value picked in a list dialog must come back to MainActivity as RESULT_OK, and the page
     * then drops its Russian text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aChangedSettingComesBackAsResultOkAndTheReaderRedrawsWithIt() {
        val main = startMain().get()
        main.openChapter(0, "Бытие", 1)
        // A nonzero count before the change shows that the final zero is caused by the setting and
        // not by a page that never had Russian text.
        assertTrue(main.pageView.russianHits() > 0)
        val settings = main.openSettings()
        val dialog = settings.tap("main_appear_rustext")
        val item = dialog.listView.findText(settings.getString(R.string.action_russian_disabled))!!
        // The list dialog closes on its own once an item is picked, which is why the next step
        // waits for that instead of pressing a button.
        dialog.listView.performItemClick(item, dialog.listView.getPositionForView(item), 0)
        waitUntil { !dialog.isShowing }
        settings.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // Robolectric does not deliver results between activities by itself, so SettingsActivity's
        // code is passed to MainActivity by hand, with no data intent.
        shadowOf(main).receiveResult(settingsRequest, shadowOf(settings).resultCode, null)
        // The page is redrawn after the result arrives, so it is waited for before sampling again.
        main.waitForPage()
        assertEquals(0, main.pageView.russianHits())
    }

    private val SettingsActivity.prefs get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Editing one colour model must update the other at once, and accepting stores the colour as
     * an ARGB int.
     */
    @Test
    fun theColourDialogKeepsRgbAndHsvInStepAndStoresTheColour() {
        val settings = startMain().get().openSettings()
        val dialog = settings.tap("color_day_back")
        val field = { id: Int -> dialog.findViewById<EditText>(id)!! }
        assertEquals("255", field(R.id.set_color_preference_red_edit).text.toString())
        field(R.id.set_color_preference_red_edit).setText("0")
        // (0, 253, 245): hue 178, saturation 100, value 99
        assertEquals(listOf("178", "100", "99"), listOf(R.id.set_color_preference_hue_edit, R.id.set_color_preference_saturate_edit,
                R.id.set_color_preference_value_edit).map { field(it).text.toString() })
        field(R.id.set_color_preference_hue_edit).setText("120")
        field(R.id.set_color_preference_value_edit).setText("100")
        // hue 120, saturation 100, value 100: (0, 255, 0)
        assertEquals(listOf("0", "255", "0"), listOf(R.id.set_color_preference_red_edit, R.id.set_color_preference_green_edit,
                R.id.set_color_preference_blue_edit).map { field(it).text.toString() })
        settings.accept(dialog)
        // 0xFF00FF00 is too large for an Int literal, so it is a Long; toInt keeps the low 32
        // bits, -16711936, which is opaque green as getInt returns it.
        assertEquals(0xFF00FF00.toInt(), settings.prefs.getInt("color_day_back", 0))
        // Each swatch keeps its own colour.
        settings.drawFrame()
        // The second swatch must still show its resource default, so changing one key does not
        // repaint the others.
        assertEquals(listOf(0xFF00FF00.toInt(), settings.getColor(R.color.set_color_day_regular_default)),
                listOf("color_day_back", "color_day_regular").map { settings.swatch(it) })
    }

    private fun SettingsActivity.swatch(key: String): Int {
        val box = row(key).findViewById<View>(R.id.set_color)
        // GradientDrawable.color is a ColorStateList, and its default colour is the plain fill.
        return (box.background as GradientDrawable).color!!.defaultColor
    }

    /**
     * The font list is filled from the fonts found in the assets, the stored name is checked, and
     * the clicked name is saved.
     */
    @Test
    fun theTypefaceDialogListsTheFontsOfTheAssetsAndStoresTheChosenName() {
        val settings = startMain().get().openSettings()
        val dialog = settings.tap("fonts_cs_name")
        val list = dialog.findViewById<RecyclerView>(R.id.fontname_picker_list)!!
        // Fonts load in the background, so the list and the OK button are polled until both are
        // ready.
        waitUntil { list.adapter!!.itemCount == 2 && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        // A frame lays out the rows so that getChildAt can return them.
        settings.drawFrame()
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<RadioButton>(R.id.text) }
        assertEquals(listOf("CsSerif", "CsSans"), rows.map { it.text.toString() })
        assertEquals(listOf(true, false), rows.map { it.isChecked })
        // The preview is drawn in the font's own face, so this row does not use the default
        // typeface.
        assertNotEquals(Typeface.DEFAULT, rows[1].typeface)
        list.getChildAt(1).performClick()
        settings.accept(dialog)
        assertEquals("CsSans", settings.prefs.getString("fonts_cs_name", null))
    }

    @Test
    fun theTypefaceDialogKeepsTheStoredNameWhenNoFontIsChecked() {
        val main = startMain().get()
        // commit writes synchronously, so the name is stored before the settings screen reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fonts_cs_name", "Unknown").commit()
        val settings = main.openSettings()
        // Accepted while the fonts still load
        val loads = PausedExecutorService()
        // The paused executor holds AsyncTask work until runAll, so this dialog is accepted before
        // any font has loaded.
        ShadowPausedAsyncTask.overrideExecutor(loads)
        settings.accept(settings.tap("fonts_cs_name"))
        assertEquals("Unknown", settings.prefs.getString("fonts_cs_name", null))
        // Accepted once they have loaded: no font has that name
        val dialog = settings.tap("fonts_cs_name")
        val list = dialog.findViewById<RecyclerView>(R.id.fontname_picker_list)!!
        // Each poll runs the queued loads; once both fonts are listed, no row matches the stored
        // name, so nothing is checked and accepting leaves the name as it was.
        waitUntil { loads.runAll(); list.adapter!!.itemCount == 2 && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        settings.accept(dialog)
        assertEquals("Unknown", settings.prefs.getString("fonts_cs_name", null))
    }

    /**
     * The three lambdas read the var dialog each time they are called, so after it is reassigned
     * they address the Russian size dialog.
     */
    @Test
    fun theFontSizeDialogPreviewsTheSizeInTheCsTypefaceAndClampsRussianSizes() {
        val settings = startMain().get().openSettings()
        var dialog = settings.tap("fonts_cs_size")
        val preview = { dialog.findViewById<TextView>(R.id.set_fontsize_preference_preview)!! }
        val seek = { dialog.findViewById<SeekBar>(R.id.set_fontsize_preference_seek)!! }
        val edit = { dialog.findViewById<EditText>(R.id.set_fontsize_preference_edit)!! }
        assertEquals(settings.getString(R.string.set_fonts_cs_size_test), preview().text.toString())
        // A TextView may have a null typeface, which is mapped to the default so that the
        // comparison does not pass on null.
        assertNotEquals(Typeface.DEFAULT, preview().typeface ?: Typeface.DEFAULT)
        assertEquals("20", edit().text.toString())
        // The seek bar runs 10 below the size: 20 gives 10 and, after the edit, 30 gives 20.
        assertEquals(10, seek().progress)
        edit().setText("30")
        assertEquals(20, seek().progress)
        // textSize is in pixels, so 30 sp is compared as 30 times scaledDensity.
        assertEquals(30f * settings.resources.displayMetrics.scaledDensity, preview().textSize, 0.01f)
        settings.accept(dialog)
        assertEquals(30, settings.prefs.getInt("fonts_cs_size", 0))

        dialog = settings.tap("fonts_ru_size")
        assertEquals(settings.getString(R.string.set_fonts_ru_size_test), preview().text.toString())
        // 45 lies beyond the Russian range: the bar stops at its maximum and 40 is stored.
        edit().setText("45")
        assertEquals(seek().max, seek().progress)
        settings.accept(dialog)
        assertEquals(40, settings.prefs.getInt("fonts_ru_size", 0))
    }

    @Test
    fun helpLoadsItsPageAndHandsMailAndWebLinksOn() {
        val main = startMain().get()
        main.chooseDrawerItem(R.id.action_help)
        val started = shadowOf(main).nextStartedActivity
        val help = Robolectric.buildActivity(HelpActivity::class.java, started).setup().get()
        // The help activity's content view holds the WebView as its first child.
        val web = help.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("file:///android_asset/help/index.html", url)
        // The asset path is the URL without its asset prefix, so the links are read from the very
        // page that was loaded.
        val page = help.assets.open(url.removePrefix("file:///android_asset/")).reader().readText()
        val links = Regex("href=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] }.toList()
        assertEquals(listOf("mailto:support@example.org", "https://example.org/reader/"), links)
        // true means the app takes over the link: mail links become ACTION_SEND of plain text
        // carrying the address in EXTRA_EMAIL.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, links[0]))
        val mail = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("text/plain", mail.type)
        assertArrayEquals(arrayOf("support@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, links[1]))
        val view = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(links[1]), view.data)
    }

    /** Lets an app of the device handle [uri]. */
    private fun MainActivity.handle(uri: String) = shadowOf(packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.viewer"; name = "Viewer" } })

    @Test
    fun forumAndRatingOpenTheirPagesOrSayWhenNothingHandlesThem() {
        val main = startMain().get()
        // With activity checks on, starting an intent that nothing resolves throws, so the app has
        // to report the failure itself.
        shadowOf(main.application).checkActivities(true)
        main.chooseDrawerItem(R.id.action_forum)
        assertNull(shadowOf(main).nextStartedActivity)
        waitUntil { main.shows(main.getString(R.string.reader_error_forum)) }
        main.chooseDrawerItem(R.id.action_rating)
        assertNull(shadowOf(main).nextStartedActivity)
        waitUntil { main.shows(main.getString(R.string.reader_error_rating)) }

        // Once a handler is registered, the same drawer item starts the forum page instead of
        // showing the error.
        main.handle(main.getString(R.string.forum_url))
        main.chooseDrawerItem(R.id.action_forum)
        assertEquals(Uri.parse(main.getString(R.string.forum_url)), shadowOf(main).nextStartedActivity.data)
        val web = "https://play.google.com/store/apps/details?id=" + main.packageName
        main.handle(web)
        main.chooseDrawerItem(R.id.action_rating)
        assertEquals(Uri.parse(web), shadowOf(main).nextStartedActivity.data)
        // When both the market scheme and the store's web page resolve, the rating item picks the
        // market one.
        main.handle("market://details?id=" + main.packageName)
        main.chooseDrawerItem(R.id.action_rating)
        assertEquals("market", shadowOf(main).nextStartedActivity.data!!.scheme)
    }
}
