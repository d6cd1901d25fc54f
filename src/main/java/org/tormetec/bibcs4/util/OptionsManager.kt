/*
 * Reads and writes the reader app's saved options from two SharedPreferences stores. The first is
 * an app-private file named after the package, holding internal state such as the configured flag,
 * indexer version, tab selection and day mode. The second is the default preferences, holding the
 * user-facing reader settings. Every getter falls back to a hard-coded default or a resource value
 * when a key is missing, so callers get usable values before anything is saved. Writes use apply,
 * so the in-memory values change at once and the disk write happens later.
 */
package org.tormetec.bibcs4.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.ReaderSettings

object OptionsManager {
    /**
     * Internal state lives in this package-named file, so its keys stay apart from the user
     * settings read through getPreferences.
     */
    private fun getSettings(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Only the presence of the key counts, not its stored value, so once setConfigured has run
     * this returns true for as long as the key exists.
     */
    fun isConfigured(context: Context): Boolean {
        return getSettings(context).contains("configured")
    }

    fun setConfigured(context: Context) {
        getSettings(context).edit().putBoolean("configured", true).apply()
    }


    /**
     * Returns 0 until setIndexerVersion has stored a value.
     */
    fun getIndexerVersion(context: Context): Int {
        return getSettings(context).getInt("indexerVersion", 0)
    }

    fun setIndexerVersion(context: Context, version: Int) {
        getSettings(context).edit().putInt("indexerVersion", version).apply()
    }


    fun getCurrentTabSelection(context: Context): Int {
        return getSettings(context).getInt("currentTabSelection", 0)
    }

    fun setCurrentTabSelection(context: Context, selection: Int) {
        getSettings(context).edit().putInt("currentTabSelection", selection).apply()
    }


    /**
     * Defaults to day mode when nothing is stored; getReaderSettings reads this to choose between
     * the day and night color keys.
     */
    fun isDay(context: Context): Boolean {
        return getSettings(context).getBoolean("day", true)
    }

    fun setDay(context: Context, isDay: Boolean) {
        getSettings(context).edit().putBoolean("day", isDay).apply()
    }


    fun currentCsFont(context: Context): Typeface {
        val fontName = getPreferences(context).getString("fonts_cs_name", null)
                ?: context.getString(R.string.set_fonts_cs_name_default)
        return loadFont(context, fontName)
    }

    /**
     * The value is stored as a string and parsed with toInt, so a non-numeric entry throws
     * NumberFormatException; only a missing key falls back to the integer resource.
     */
    fun deviceOrientation(context: Context): Int {
        return getPreferences(context).getString("main_appear_orientation", null)?.toInt()
                ?: context.resources.getInteger(R.integer.set_main_appear_orientation_default)
    }

    /**
     * This is an inverted presence check: the dialog shows until disableCopyCsTextDialog writes
     * the key, whatever boolean that key holds.
     */
    fun isShowCopyCsTextDialog(context: Context): Boolean {
        return !getSettings(context).contains("doNotShowCopyCsDialog")
    }

    fun disableCopyCsTextDialog(context: Context) {
        getSettings(context).edit().putBoolean("doNotShowCopyCsDialog", true).apply()
    }

    /**
     * Reads the same four keys with the same defaults as the start of getReaderSettings, so a
     * change to any of these keys or defaults must be made in both methods.
     */
    fun getReaderDisplaySettings(context: Context): ReaderSettings.Display {
        with(getPreferences(context)) {
            with(context.resources) {
                val fullChaps = getBoolean("main_appear_fullchaps", getBoolean(R.bool.set_main_appear_fullchaps_default))
                val rusText = getString("main_appear_rustext", null)?.toInt()
                        ?: getInteger(R.integer.set_main_appear_rustext_default)
                val parallel = getBoolean("main_appear_parallel", getBoolean(R.bool.set_main_appear_parallel_default))
                val favorite = getBoolean("main_appear_favorite", getBoolean(R.bool.set_main_appear_favorite_default))
                return ReaderSettings.Display(fullChaps, rusText, parallel, favorite)
            }
        }
    }

    fun getReaderSettings(context: Context): ReaderSettings {
        with(getPreferences(context)) {
            with(context.resources) {
                val dpi = displayMetrics.densityDpi
                val isDay = isDay(context)
                /* Main appearance */
                val fullChaps = getBoolean("main_appear_fullchaps", getBoolean(R.bool.set_main_appear_fullchaps_default))
                val rusText = getString("main_appear_rustext", null)?.toInt()
                        ?: getInteger(R.integer.set_main_appear_rustext_default)
                val parallel = getBoolean("main_appear_parallel", getBoolean(R.bool.set_main_appear_parallel_default))
                val favorite = getBoolean("main_appear_favorite", getBoolean(R.bool.set_main_appear_favorite_default))
                /* Fonts and sizes */
                val csName = getString("fonts_cs_name", null) ?: getString(R.string.set_fonts_cs_name_default)
                val csFont = loadFont(context, csName)
                // Converts the stored density-independent size to pixels; for example, 15 at 240
                // dpi gives 15 × 240 / 160 = 22.5. Because toFloat comes before the multiply and
                // divide, the fraction is kept instead of being truncated to an integer.
                val csSize = getInt("fonts_cs_size",
                        getInteger(R.integer.set_fonts_cs_size_default)).toFloat() * dpi / DisplayMetrics.DENSITY_DEFAULT
                // Line spacing is stored as text and parsed with toFloat, so an entry that is not
                // a number throws NumberFormatException instead of falling back to the default.
                val csSpacing = (getString("fonts_cs_spacing", null)
                        ?: getString(R.string.fonts_cs_spacing_default)).toFloat() //LineSpacingMultiplier
                val csHyphenate = getString("fonts_cs_hyphenate",
                        null)?.toInt() ?: getInteger(R.integer.fonts_cs_hyphenate_default)
                val csAlign = getBoolean("fonts_cs_align",
                        getBoolean(R.bool.fonts_cs_align_default))
                val ruSize = getInt("fonts_ru_size",
                        getInteger(R.integer.set_fonts_ru_size_default)).toFloat() * dpi / DisplayMetrics.DENSITY_DEFAULT
                val ruSpacing = (getString("fonts_ru_spacing", null)
                        ?: getString(R.string.fonts_ru_spacing_default)).toFloat() //LineSpacingMultiplier
                val ruHyphenate = getString("fonts_ru_hyphenate",
                        null)?.toInt() ?: getInteger(R.integer.fonts_ru_hyphenate_default)
                val ruAlign = getBoolean("fonts_ru_align",
                        getBoolean(R.bool.fonts_ru_align_default))
                /* Colors */
                val backColor = if (isDay) {
                    // Background and regular text colors each have separate day and night keys,
                    // picked by isDay. The cinnabar and dictionary colors below use one key each,
                    // shared by both modes.
                    getInt("color_day_back", ContextCompat.getColor(context, R.color.set_color_day_back_default))
                } else {
                    getInt("color_night_back", ContextCompat.getColor(context, R.color.set_color_night_back_default))
                }
                val regularColor = if (isDay) {
                    getInt("color_day_regular",
                            ContextCompat.getColor(context, R.color.set_color_day_regular_default))
                } else {
                    getInt("color_night_regular",
                            ContextCompat.getColor(context, R.color.set_color_night_regular_default))
                }
                val cinnabarColor = getInt("color_general_cinnabar",
                        ContextCompat.getColor(context, R.color.set_color_general_cinnabar_default))
                val dictColor = getInt("color_general_dict",
                        ContextCompat.getColor(context, R.color.set_color_general_dict_default))
                /* Finish */
                return ReaderSettings(fullChaps, rusText, parallel, favorite,
                        csFont, csSize, csSpacing, csHyphenate, csAlign,
                        ruSize, ruSpacing, ruHyphenate, ruAlign,
                        backColor, regularColor, cinnabarColor, dictColor)
            }
        }
    }

    /**
     * Written as a string because both reader-settings methods fetch this key with getString and
     * toInt; storing an Int here would make getString throw ClassCastException.
     */
    fun setReaderRustextMode(context: Context, rustextMode: Int) {
        getPreferences(context).edit().putString("main_appear_rustext", rustextMode.toString()).apply()
    }

    /**
     * Stored as a boolean, matching the getBoolean reads of this key in both reader-settings
     * methods.
     */
    fun setReaderParallel(context: Context, showParallel: Boolean) {
        getPreferences(context).edit().putBoolean("main_appear_parallel", showParallel).apply()
    }
}
