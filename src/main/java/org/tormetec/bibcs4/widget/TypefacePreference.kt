/*
 * Defines a list preference whose typeface string is shown as its summary and written to
 * preference storage every time typeface is assigned. Each constructor gives the dialog its own
 * layout, accept and cancel labels and no icon. onGetDefaultValue supplies the XML default, and
 * onSetInitialValue sends either the stored or the default string through the typeface setter, so
 * startup also persists it.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.ListPreference
import org.tormetec.bibcs4.R

class TypefacePreference : ListPreference {

  /**
   * All three constructors apply the same dialog setup; a change made in one has to be repeated in
   * the other two.
   */
  constructor(context: Context) : super(context) {
    dialogLayoutResource = R.layout.set_typeface_preference_dialog
    setPositiveButtonText(R.string.action_accept)
    setNegativeButtonText(R.string.action_cancel)
    dialogIcon = null
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    dialogLayoutResource = R.layout.set_typeface_preference_dialog
    setPositiveButtonText(R.string.action_accept)
    setNegativeButtonText(R.string.action_cancel)
    dialogIcon = null
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    dialogLayoutResource = R.layout.set_typeface_preference_dialog
    setPositiveButtonText(R.string.action_accept)
    setNegativeButtonText(R.string.action_cancel)
    dialogIcon = null
  }

  /**
   * Each assignment updates the summary, persists the string and asks the preference to redraw, so
   * callers never persist it separately.
   */
  var typeface: String = ""
    set(value) {
      field = value
      summary = value
      persistString(value)
      notifyChanged()
    }

  override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
    // Reads the string default from XML; a missing or non-string default becomes DEFAULT_VALUE.
    return a.getString(index) ?: DEFAULT_VALUE
  }

  override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
    // Both branches go through the setter, so even the default path writes the string into storage
    // and shows it as the summary.
    this.typeface = if (restorePersistedValue) {
      getPersistedString(DEFAULT_VALUE)
    } else {
      (defaultValue as? String) ?: DEFAULT_VALUE
    }
  }
}

private const val DEFAULT_VALUE = ""
