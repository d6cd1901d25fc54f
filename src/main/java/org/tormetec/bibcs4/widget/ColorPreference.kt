/*
 * Keeps a color as an int preference, shows it as a swatch next to the preference row and offers a
 * dialog for changing it. onGetDefaultValue reads the default from the XML attribute,
 * onSetInitialValue chooses between the stored and the default value, and every assignment to
 * color persists it and calls notifyChanged so the row is rebound and onBindViewHolder repaints
 * the swatch.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder

import org.tormetec.bibcs4.R

/**
 * Used as the color whenever neither a persisted value nor a usable default is available.
 */
private const val DEFAULT_VALUE = -1

/**
 * Preference where a user has to decide on preset color
 *
 */
class ColorPreference : DialogPreference {
	var color: Int = DEFAULT_VALUE
		set(value) {
			field = value
			persistInt(value)
			notifyChanged()
		}

	constructor(context: Context) : super(context) {
		widgetLayoutResource = R.layout.set_color_preference
		dialogLayoutResource = R.layout.set_color_preference_dialog
		setPositiveButtonText(R.string.action_accept)
		setNegativeButtonText(R.string.action_cancel)
		setDialogIcon(null)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		widgetLayoutResource = R.layout.set_color_preference
		dialogLayoutResource = R.layout.set_color_preference_dialog
		setPositiveButtonText(R.string.action_accept)
		setNegativeButtonText(R.string.action_cancel)
		setDialogIcon(null)
	}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		widgetLayoutResource = R.layout.set_color_preference
		dialogLayoutResource = R.layout.set_color_preference_dialog
		setPositiveButtonText(R.string.action_accept)
		setNegativeButtonText(R.string.action_cancel)
		setDialogIcon(null)
	}

	/**
	 * Reads the default color value from attributes
	 */
	override fun onGetDefaultValue(a: TypedArray?, index: Int) = a?.getInteger(index, DEFAULT_VALUE) ?: DEFAULT_VALUE

	/**
	 * Sets initial color either from persisted value or from default value
	 */
	override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
		// A null or non-Int default falls back to DEFAULT_VALUE through the safe cast instead of
		// failing.
		this.color = if (restorePersistedValue) getPersistedInt(DEFAULT_VALUE) else (defaultValue as? Int) ?: DEFAULT_VALUE
	}

	/**
	 * Changes background of 'set_color' container
	 */
	override fun onBindViewHolder(holder: PreferenceViewHolder) {
		super.onBindViewHolder(holder)
		// mutate() gives this row's background its own state, so setting the color does not tint
		// other views that share the same drawable resource.
		val box = holder.findViewById(R.id.set_color) as View
		(box.background.mutate() as GradientDrawable).setColor(this.color)
	}
}
