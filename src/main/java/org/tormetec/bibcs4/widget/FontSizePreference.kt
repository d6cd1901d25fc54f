/*
 * Keeps a font size as an int preference, edited in a dialog and shown as the row summary.
 * onGetDefaultValue reads the XML default, onSetInitialValue chooses between the stored and the
 * default value, and each assignment to size persists it, rewrites the summary and calls
 * notifyChanged to ask for a rebind.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.preference.DialogPreference

import org.tormetec.bibcs4.R

/**
 * Fallback size of 12, used when nothing is persisted and no integer default is given in XML.
 */
private const val DEFAULT_VALUE = 12

/**
 * Preference to enable user to select the font size
 *
 */
class FontSizePreference : DialogPreference {

	var size: Int = DEFAULT_VALUE
		set(value) {
			field = value
			persistInt(value)
			// Mirrors the number in the summary so the row shows the current size, for example 12
			// for the default.
			summary = value.toString()
			notifyChanged()
		}

	constructor(context: Context) : super(context) {
		dialogLayoutResource = R.layout.set_fontsize_preference_dialog
		setPositiveButtonText(R.string.action_accept)
		setNegativeButtonText(R.string.action_cancel)
		setDialogIcon(null)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		dialogLayoutResource = R.layout.set_fontsize_preference_dialog
		setPositiveButtonText(R.string.action_accept)
		setNegativeButtonText(R.string.action_cancel)
		setDialogIcon(null)
	}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		dialogLayoutResource = R.layout.set_fontsize_preference_dialog
		setPositiveButtonText(R.string.action_accept)
		setNegativeButtonText(R.string.action_cancel)
		setDialogIcon(null)
	}

	/**
	 * Reads the default size value from attributes
	 */
	override fun onGetDefaultValue(a: TypedArray?, index: Int) = a?.getInteger(index, DEFAULT_VALUE) ?: DEFAULT_VALUE

	/**
	 * Sets initial size either from persisted value or from default value
	 */
	override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
		this.size = if (restorePersistedValue) getPersistedInt(DEFAULT_VALUE) else (defaultValue as? Int) ?: DEFAULT_VALUE
	}
}
