/*
 * Configures an autocomplete text view so text can be selected and the cursor placed, but no
 * system keyboard, text-action toolbar, long click or suggestions appear; entry comes from another
 * view that edits its Editable directly. The constructor wraps the context in the CSim_EditText
 * style and applies the input, selection and touch settings. Overrides keep long click and
 * suggestions off even if changed later, and selection changes are forwarded to an optional
 * callback.
 */
package org.tormetec.csim

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * Represents edited text field
 */
class CSimEditText : AppCompatAutoCompleteTextView {

  /**
   * Called after every selection change; while null, nothing is notified.
   */
  private var onSelectionChangedListener: (() -> Unit)? = null

  constructor(context: Context, attrs: AttributeSet) : super(ContextThemeWrapper(context, R.style.CSim_EditText), attrs) {
    inputType = InputType.TYPE_NULL                     //Do not show IME
    // Changes only the stored content type and leaves the state set by the TYPE_NULL assignment
    // above, so these two lines must stay in this order.
    setRawInputType(InputType.TYPE_CLASS_TEXT)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      showSoftInputOnFocus = false                      //Do not show IME (by focus)
    }
    setTextIsSelectable(true)                           //Allow selection of text
    customSelectionActionModeCallback = BlockedActionModeCallback()//Override modes actions
    isLongClickable = false                             //Disable long click

    // Returning false leaves the touch unconsumed, so it still reaches onTouchEvent after focus is
    // cleared.
    setOnTouchListener { _, _ ->
      clearFocus()
      false
    }
  }

  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    // Runs after super so the listener already sees the new selection.
    onSelectionChangedListener?.invoke()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Every finger lift triggers click listeners before the normal touch handling runs.
    if (event.action == MotionEvent.ACTION_UP) performClick()
    return super.onTouchEvent(event)
  }

  // Disables the insertion handle controller of the internal Editor via reflection
  private fun setInsertionDisabled() {
    try {
      // Reaches TextView's private mEditor field and then the Editor class's
      // mInsertionControllerEnabled flag; if either lookup or access throws, the exception is
      // caught and the view is left unchanged.
      val editorField = TextView::class.java.getDeclaredField("mEditor")
      editorField.isAccessible = true
      val editorObject = editorField.get(this)

      val mInsertionControllerEnabledField = Class.forName("android.widget.Editor").getDeclaredField("mInsertionControllerEnabled")
      mInsertionControllerEnabledField.isAccessible = true
      mInsertionControllerEnabledField.set(editorObject, false)
    } catch (e: Exception) {
    }

  }

  override fun performClick(): Boolean {
    return super.performClick()
  }

  /**
   * Returning false from onCreateActionMode cancels the action mode, so no copy or paste toolbar
   * appears for a selection.
   */
  private inner class BlockedActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
      return false
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
      return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
      return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {}
  }

  /**
   * Always false, whatever was assigned to isLongClickable in the constructor.
   */
  override fun isLongClickable(): Boolean {
    return false
  }

  override fun isSuggestionsEnabled(): Boolean {
    return false
  }
}
