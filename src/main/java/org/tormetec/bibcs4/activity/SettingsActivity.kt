/*
 * Hosts the preference screens in a fragment under its own toolbar and reports through its
 * activity result whether any setting changed. Each nested PreferenceScreen opens as a new
 * SettingsFragment on the back stack, and Back or Up pops it and restores the top-level title. The
 * fragment listens for shared-preference changes only while resumed and sets the result to
 * RESULT_OK on the first one. Custom color, typeface and font-size preferences open their own
 * dialog fragments.
 */
package org.tormetec.bibcs4.activity

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.fragment.ColorPreferenceDialog
import org.tormetec.bibcs4.fragment.FontSizePreferenceDialog
import org.tormetec.bibcs4.fragment.TypefacePreferenceDialog
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.widget.ColorPreference
import org.tormetec.bibcs4.widget.FontSizePreference
import org.tormetec.bibcs4.widget.TypefacePreference

/**
 * Tags of the settings fragment and of its preference dialogs.
 */
private const val TAG_SETTINGS = "SETTINGS"

private const val TAG_DIALOG_COLOR = "DIALOG_COLOR"

private const val TAG_DIALOG_TYPEFACE = "DIALOG_TYPEFACE"

private const val TAG_DIALOG_FONTSIZE = "DIALOG_FONTSIZE"

class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Every assignment also sets the activity result to the value. The value survives recreation
     * through onSaveInstanceState.
     */
    private var currentResult = Activity.RESULT_CANCELED
        set(value) {
            field = value
            setResult(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate, which builds the views.
        setTheme(if (OptionsManager.isDay(this)) R.style.AppTheme_Light_NoActionBar else R.style.AppTheme_Dark_NoActionBar)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings)
        setSupportActionBar(findViewById(R.id.settings_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation; adding it unconditionally would stack a second copy.
        if (supportFragmentManager.findFragmentByTag(TAG_SETTINGS) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.settings_content, SettingsFragment(), TAG_SETTINGS)
                    .commit()
        }
    }

    /**
     * Opening a nested screen creates a SettingsFragment rooted at that screen's key through
     * ARG_PREFERENCE_ROOT, tags it with the key and adds it to the back stack so Back returns to
     * the parent list. Returning true tells the preference library the screen change was handled.
     */
    override fun onPreferenceStartScreen(preferenceFragmentCompat: PreferenceFragmentCompat,
                                         preferenceScreen: PreferenceScreen): Boolean {
        supportActionBar?.title = preferenceScreen.title
        supportFragmentManager.beginTransaction()
                .replace(R.id.settings_content, SettingsFragment().apply {
                    arguments = Bundle().apply {
                        putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.key)
                    }
                }, preferenceScreen.key)
                .addToBackStack(preferenceScreen.key)
                .commit()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // An empty back stack after popping means the top-level list is showing again, so its
        // title is put back.
        if (supportFragmentManager.backStackEntryCount == 0) {
            supportActionBar?.title = getString(R.string.settings_title)
        }
    }


    /**
     * Saves internal state of the activity
     * - Current return code
     * @param outState current state holder
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under "currentResult" so that onRestoreInstanceState can reapply it to the new
        // instance.
        outState.putInt("currentResult", currentResult)
        super.onSaveInstanceState(outState)
    }

    /**
     * Restores internal state of the activity
     * @param savedInstanceState state holder
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Assigning through the setter calls setResult again, because the recreated activity does
        // not keep the old result.
        currentResult = savedInstanceState.getInt("currentResult")
    }

    /**
     * Builds the preference list from R.xml.preferences, starting at rootKey when one was passed,
     * and marks the activity result OK on any preference change. If the fragment is not attached
     * to a SettingsActivity, the safe cast makes the change do nothing.
     */
    class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            (activity as? SettingsActivity)?.currentResult = Activity.RESULT_OK
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }

        /**
         * Each custom preference type gets its own dialog, with this fragment set as the dialog's
         * target. Any other preference falls back to the library's dialog.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            when (preference) {
                is ColorPreference -> ColorPreferenceDialog.newInstance(preference.key).apply {
                    setTargetFragment(this@SettingsFragment, 0)
                    show(this@SettingsFragment.parentFragmentManager, TAG_DIALOG_COLOR)
                }
                is TypefacePreference -> TypefacePreferenceDialog.newInstance(preference.key).apply {
                    setTargetFragment(this@SettingsFragment, 0)
                    show(this@SettingsFragment.parentFragmentManager, TAG_DIALOG_TYPEFACE)
                }
                is FontSizePreference -> {
                    // Keys containing "cs" use the cs size limits and sample text, plus the
                    // current "fonts_cs_name" typeface, or the default name string when none is
                    // stored. Every other key uses the ru limits and an empty typeface name.
                    val fragment = when {
                        preference.key.contains("cs") -> FontSizePreferenceDialog.newInstance(preference.key,
                                resources.getInteger(R.integer.set_fonts_cs_size_min),
                                resources.getInteger(R.integer.set_fonts_cs_size_max),
                                resources.getString(R.string.set_fonts_cs_size_test),
                                preferenceManager.sharedPreferences.getString("fonts_cs_name", null)
                                        ?: getString(R.string.set_fonts_cs_name_default))
                        else -> FontSizePreferenceDialog.newInstance(preference.key,
                                resources.getInteger(R.integer.set_fonts_ru_size_min),
                                resources.getInteger(R.integer.set_fonts_ru_size_max),
                                resources.getString(R.string.set_fonts_ru_size_test), "")
                    }
                    fragment.apply {
                        setTargetFragment(this@SettingsFragment, 0)
                        show(this@SettingsFragment.parentFragmentManager, TAG_DIALOG_FONTSIZE)
                    }
                }
                else -> super.onDisplayPreferenceDialog(preference)
            }
        }

        override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
            return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
                // Turns off the overscroll effect at the list's edges.
                overScrollMode = View.OVER_SCROLL_NEVER
            }
        }

        override fun onResume() {
            super.onResume()
            // The listener is registered here and removed in onPause, so only changes made while
            // this screen is in front count toward the result.
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause() {
            // The listener is removed before super.onPause, mirroring the registration order in
            // onResume.
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            super.onPause()
        }
    }
}
