/*
 * Shows a color picker dialog for a ColorPreference, with a preview swatch and six seek bar plus
 * edit field pairs, three for RGB and three for HSV. All controls feed one shared `color` value.
 * Any user edit rebuilds `color` from the three seek bars of its own model, repaints the preview,
 * then rewrites the other model's controls to match. `disableTextListeners` is raised around
 * programmatic text changes so that the watchers do not start a feedback loop. `onBindDialogView`
 * must run before anything else, because it fills every lateinit field, and `onDialogClosed` saves
 * the color back only on a positive result.
 */
package org.tormetec.bibcs4.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.SeekBar

import androidx.preference.PreferenceDialogFragmentCompat

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.widget.ColorPreference

class ColorPreferenceDialog : PreferenceDialogFragmentCompat() {

    /**
     * Fill of the preview view's background; the layout must give that view a GradientDrawable
     * background, or the cast in onBindDialogView throws.
     */
    private lateinit var previewDrawable: GradientDrawable

    private lateinit var sbRed: SeekBar
    private lateinit var etRed: EditText
    private lateinit var sbGreen: SeekBar
    private lateinit var etGreen: EditText
    private lateinit var sbBlue: SeekBar
    private lateinit var etBlue: EditText
    private lateinit var sbHue: SeekBar
    private lateinit var etHue: EditText
    private lateinit var sbSaturate: SeekBar
    private lateinit var etSaturate: EditText
    private lateinit var sbValue: SeekBar
    private lateinit var etValue: EditText

    /**
     * Single source of truth for the picked color, as a packed ARGB int; Color.rgb and
     * Color.HSVToColor both give full alpha, so after any edit the alpha is 255.
     */
    private var color = Color.WHITE

    // Set while fields are updated programmatically so text watchers do not react
    private var disableTextListeners = false

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        // Recolouring this drawable in place repaints the preview without replacing the view's
        // background.
        previewDrawable = view.findViewById<View>(R.id.set_color_preference_preview).background as GradientDrawable

        sbRed = view.findViewById(R.id.set_color_preference_red_seek)
        etRed = view.findViewById(R.id.set_color_preference_red_edit)

        sbGreen = view.findViewById(R.id.set_color_preference_green_seek)
        etGreen = view.findViewById(R.id.set_color_preference_green_edit)

        sbBlue = view.findViewById(R.id.set_color_preference_blue_seek)
        etBlue = view.findViewById(R.id.set_color_preference_blue_edit)

        sbHue = view.findViewById(R.id.set_color_preference_hue_seek)
        etHue = view.findViewById(R.id.set_color_preference_hue_edit)

        sbSaturate = view.findViewById(R.id.set_color_preference_saturate_seek)
        etSaturate = view.findViewById(R.id.set_color_preference_saturate_edit)

        sbValue = view.findViewById(R.id.set_color_preference_value_seek)
        etValue = view.findViewById(R.id.set_color_preference_value_edit)


        // Empty or non-numeric text counts as 0. A number above the seek bar maximum is replaced
        // by the maximum, and that setText runs this watcher again with the clamped text, which
        // then takes the else branch.
        etRed.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!disableTextListeners) {
                    val value = (etRed.text.toString().toIntOrNull() ?: 0)
                    if (value > sbRed.max) {
                        etRed.setText(sbRed.max.toString())
                    } else {
                        // composeRGB reads the seek bars, not the text, so the progress must be
                        // set before it runs; composing must come before the preview and HSV
                        // updates because both read `color`.
                        sbRed.progress = value
                        composeRGB()
                        updatePreview()
                        updateHSV()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etGreen.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!disableTextListeners) {
                    val value = (etGreen.text.toString().toIntOrNull() ?: 0)
                    if (value > sbGreen.max) {
                        etGreen.setText(sbGreen.max.toString())
                    } else {
                        sbGreen.progress = value
                        composeRGB()
                        updatePreview()
                        updateHSV()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etBlue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!disableTextListeners) {
                    val value = (etBlue.text.toString().toIntOrNull() ?: 0)
                    if (value > sbBlue.max) {
                        etBlue.setText(sbBlue.max.toString())
                    } else {
                        sbBlue.progress = value
                        composeRGB()
                        updatePreview()
                        updateHSV()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Hue, saturation and value watchers mirror the RGB ones but compose from HSV and then
        // rewrite the RGB controls, leaving the HSV fields as typed.
        etHue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!disableTextListeners) {
                    val value = (etHue.text.toString().toIntOrNull() ?: 0)
                    if (value > sbHue.max) {
                        etHue.setText(sbHue.max.toString())
                    } else {
                        sbHue.progress = value
                        composeHSV()
                        updatePreview()
                        updateRGB()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etSaturate.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!disableTextListeners) {
                    val value = (etSaturate.text.toString().toIntOrNull() ?: 0)
                    if (value > sbSaturate.max) {
                        etSaturate.setText(sbSaturate.max.toString())
                    } else {
                        sbSaturate.progress = value
                        composeHSV()
                        updatePreview()
                        updateRGB()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!disableTextListeners) {
                    val value = (etValue.text.toString().toIntOrNull() ?: 0)
                    if (value > sbValue.max) {
                        etValue.setText(sbValue.max.toString())
                    } else {
                        sbValue.progress = value
                        composeHSV()
                        updatePreview()
                        updateRGB()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Each seek bar keeps its paired edit field in its tag
        sbRed.setOnSeekBarChangeListener(rgbSeekBarListener)
        sbRed.tag = etRed
        sbGreen.setOnSeekBarChangeListener(rgbSeekBarListener)
        sbGreen.tag = etGreen
        sbBlue.setOnSeekBarChangeListener(rgbSeekBarListener)
        sbBlue.tag = etBlue

        // Both HSV and RGB seek bars share one listener per model, which finds the right edit
        // field through the tag.
        sbHue.setOnSeekBarChangeListener(hsvSeekBarListener)
        sbHue.tag = etHue
        sbSaturate.setOnSeekBarChangeListener(hsvSeekBarListener)
        sbSaturate.tag = etSaturate
        sbValue.setOnSeekBarChangeListener(hsvSeekBarListener)
        sbValue.tag = etValue

        // The cast fails unless this dialog was opened for a ColorPreference.
        val pref = preference as ColorPreference
        color = pref.color

        // Listeners are already attached, but these programmatic changes arrive with fromUser
        // false, so the seek bar listeners ignore them. Example: 0xFF3366CC gives red 51, green
        // 102, blue 204, and hue 220, saturation 75, value 80.
        sbRed.progress = Color.red(color)
        sbGreen.progress = Color.green(color)
        sbBlue.progress = Color.blue(color)
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        sbHue.progress = hsv[0].toInt()
        // Saturation and value are fractions from 0 to 1, stored on the bars as whole percentages;
        // toInt truncates, so 0.799 becomes 79.
        sbSaturate.progress = (hsv[1] * 100).toInt()
        sbValue.progress = (hsv[2] * 100).toInt()

        // Fills the edit fields, which were still empty, under the listener guard.
        updateRGB()
        updateHSV()
        updatePreview()
    }

    /**
     * A cancelled dialog leaves the preference's stored color unchanged.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val pref = preference as ColorPreference
            pref.color = color
        }
    }

    private fun updatePreview() {
        previewDrawable.setColor(color)
        previewDrawable.invalidateSelf()
    }

    /**
     * Builds an opaque color from the three RGB seek bars only, for example progress 51, 102, 204
     * gives 0xFF3366CC.
     */
    private fun composeRGB() {
        val r = sbRed.progress
        val g = sbGreen.progress
        val b = sbBlue.progress
        color = Color.rgb(r, g, b)
    }

    /**
     * Hue is used directly in degrees, while saturation and value are turned back from percentages
     * into fractions. For example, 220, 75 and 80 give about red 51, green 102 and blue 204.
     */
    private fun composeHSV() {
        val hsv = FloatArray(3)
        hsv[0] = sbHue.progress.toFloat()
        hsv[1] = sbSaturate.progress / 100f
        hsv[2] = sbValue.progress / 100f
        color = Color.HSVToColor(hsv)
    }

    /**
     * The guard keeps each setText from firing the HSV watchers, which would otherwise recompose
     * `color` from truncated values and drift it. The progress changes reach hsvSeekBarListener
     * with fromUser false and are ignored.
     */
    private fun updateHSV() {
        disableTextListeners = true
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        sbHue.progress = hsv[0].toInt()
        etHue.setText(hsv[0].toInt().toString())
        sbSaturate.progress = (hsv[1] * 100).toInt()
        etSaturate.setText((hsv[1] * 100).toInt().toString())
        sbValue.progress = (hsv[2] * 100).toInt()
        etValue.setText((hsv[2] * 100).toInt().toString())
        disableTextListeners = false
    }

    /**
     * Same guarded rewrite for the RGB controls; these channels are exact integers, so no rounding
     * happens here.
     */
    private fun updateRGB() {
        disableTextListeners = true
        sbRed.progress = Color.red(color)
        etRed.setText(Color.red(color).toString())
        sbGreen.progress = Color.green(color)
        etGreen.setText(Color.green(color).toString())
        sbBlue.progress = Color.blue(color)
        etBlue.setText(Color.blue(color).toString())
        disableTextListeners = false
    }

    /**
     * Acts only on drags by the user, so the programmatic progress changes made by updateRGB and
     * onBindDialogView do not echo back.
     */
    private val rgbSeekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Raised before the paired field is written so that its watcher does not compose
                // the color a second time; it is lowered again only after the HSV controls have
                // been rewritten.
                disableTextListeners = true
                (seekBar.tag as EditText).setText(progress.toString())
                composeRGB()
                updatePreview()
                updateHSV()
                disableTextListeners = false
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Counterpart for the HSV bars: recomposes from hue, saturation and value, then rewrites the
     * RGB controls.
     */
    private val hsvSeekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                disableTextListeners = true
                (seekBar.tag as EditText).setText(progress.toString())
                composeHSV()
                updatePreview()
                updateRGB()
                disableTextListeners = false
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }


    companion object {
        /**
         * Stores the preference key under "key", the argument the base dialog class reads to find
         * its preference.
         */
        fun newInstance(key: String): ColorPreferenceDialog {
            return ColorPreferenceDialog().apply {
                arguments = Bundle().apply { putString("key", key) }
            }
        }
    }
}
