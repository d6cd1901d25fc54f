/*
 * Lets the user pick a font size between a minimum and a maximum passed in its arguments, keeping
 * a seek bar, a number field and a sample text in step. newInstance packs the limits, the sample
 * text and a typeface name into the arguments. onBindDialogView reads them along with the
 * preference's current size and wires both inputs. It then seeds the field so that the field's
 * listener syncs the seek bar and the preview. The chosen size lives only in the size field until
 * onDialogClosed writes it to the FontSizePreference, and only on a positive result.
 */
package org.tormetec.bibcs4.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import androidx.preference.PreferenceDialogFragmentCompat

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.util.loadFont
import org.tormetec.bibcs4.widget.FontSizePreference

/**
 * Font size selection dialog.
 */
class FontSizePreferenceDialog : PreferenceDialogFragmentCompat() {

    private lateinit var preview: TextView

    private lateinit var seek: SeekBar

    private lateinit var edit: EditText

    /**
     * Current size in sp. It starts from the preference and is shared by both listeners and the
     * preview.
     */
    private var size = 12

    private var min = 0

    private var max = 50

    private var disableTextListeners = false

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val preference = preference as FontSizePreference
        this.size = preference.size
        // A missing key reads as 0 from getInt, so the field defaults apply only when there are no
        // arguments at all.
        this.min = arguments?.getInt("min") ?: this.min
        this.max = arguments?.getInt("max") ?: this.max

        this.preview = view.findViewById(R.id.set_fontsize_preference_preview)
        this.preview.text = arguments?.getString("preview") ?: ""
        (arguments?.getString("typeface") ?: "").takeIf { it.isNotEmpty() }?.apply {
            this@FontSizePreferenceDialog.preview.typeface = loadFont(requireActivity(), this)
        }
        updatePreview()

        this.seek = view.findViewById(R.id.set_fontsize_preference_seek)
        // The seek bar runs from 0 to max - min and is offset by min. For example, min 8 and max
        // 30 give 0..22, and progress 5 means size 13.
        this.seek.max = this.max - this.min

        this.seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags write the field. The field's listener then sets the progress in
                // code, which arrives here with fromUser false and so does not loop back.
                if (fromUser) {
                    size = progress + this@FontSizePreferenceDialog.min
                    edit.setText(size.toString())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nop
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nop
            }
        })

        this.edit = view.findViewById(R.id.set_fontsize_preference_edit)
        this.edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //nop
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (disableTextListeners) return
                // Empty or non-numeric text counts as 0 and is then clamped into min..max. For
                // example, "99" with max 30 becomes 30, while the field keeps the text as typed.
                size = edit.text.toString().toIntOrNull() ?: 0
                if (size < min) size = min
                if (size > max) size = max
                this@FontSizePreferenceDialog.seek.progress = size - min
                updatePreview()
            }

            override fun afterTextChanged(s: Editable) {
                //nop
            }
        })
        // This must run after seek is assigned, because the text listener sets its progress and
        // refreshes the preview.
        this.edit.setText(size.toString()) //Trigger listener
    }

    /**
     * Apply changes if "OK" is pressed
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val preference = preference as FontSizePreference
            preference.size = size
        }
    }

    private fun updatePreview() {
        //Update preview text size
        this.preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    companion object {

        fun newInstance(key: String, min: Int, max: Int, preview: String, typeface: String): FontSizePreferenceDialog {
            val dialog = FontSizePreferenceDialog()
            val bundle = Bundle()
            bundle.putString("key", key)
            bundle.putInt("min", min)
            bundle.putInt("max", max)
            bundle.putString("preview", preview)
            bundle.putString("typeface", typeface)
            dialog.arguments = bundle
            return dialog
        }
    }

}
