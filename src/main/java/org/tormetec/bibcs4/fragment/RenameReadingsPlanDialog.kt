/*
 * Shows one dialog both for naming a new readings plan and for renaming an existing one, and the
 * plan id in the arguments picks the mode: -1 means add. onCreateDialog reads the id and the
 * current name, restores edited text from saved state and chooses the title and positive button
 * label from the mode. onStart replaces the positive button's handling, so an empty name shows an
 * error and keeps the dialog open. A non-empty name goes to each listener that is set, then the
 * keyboard is hidden and the dialog dismissed.
 */
package org.tormetec.bibcs4.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.textfield.TextInputLayout
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.util.hideSoftKeyboard

class RenameReadingsPlanDialog : AppCompatDialogFragment() {

    /**
     * -1 marks add mode; any value of 0 or more selects rename mode through the planId > -1
     * checks.
     */
    private var planId: Long = -1L
    private lateinit var nameInput: TextInputLayout
    private lateinit var name: EditText

    /**
     * Both listeners are plain fields, so either, both or neither may be set, and a recreated
     * fragment starts with both null.
     */
    private var onNameEnteredListener: OnNameEnteredListener? = null
    private var onNameChangedListener: OnNameChangedListener? = null

    fun setOnNameEnteredListener(listener: OnNameEnteredListener): RenameReadingsPlanDialog {
        this.onNameEnteredListener = listener
        return this
    }

    fun setOnNameChangedListener(listener: OnNameChangedListener): RenameReadingsPlanDialog {
        this.onNameChangedListener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_rename_readings_plan, null, false)
        // Read before the builder below, whose title and button depend on it; when there are no
        // arguments it falls back to add mode.
        planId = arguments?.getLong("planId") ?: -1L
        nameInput = contentView.findViewById(R.id.readings_plan_name_input)
        name = contentView.findViewById(R.id.readings_plan_name)
        // Empty in add mode and the current name in rename mode; the saved-state restore below
        // runs afterwards and takes precedence.
        name.setText(arguments?.getString("planName") ?: "")
        name.setSelection(name.text.length)

        if (savedInstanceState != null) {
            @Suppress("DEPRECATION")
            savedInstanceState.getParcelable<TextView.SavedState>("name")?.let {
                name.onRestoreInstanceState(it)
            }
        }

        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clears an error from a rejected empty submit on the next edit, and only when one
                // is showing.
                if (nameInput.error != null) {
                    nameInput.error = null
                    nameInput.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
                //Do nothing
            }
        })

        return AlertDialog.Builder(requireContext())
                .setTitle(if (planId > -1) R.string.readings_plan_rename else R.string.readings_plan_add)
                .setView(contentView)
                .setPositiveButton(if (planId > -1) R.string.action_rename else R.string.action_add, null)
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
    }

    override fun onStart() {
        super.onStart()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (name.text.isEmpty()) {
                nameInput.error = getString(R.string.readings_plan_name_empty)
            } else {
                // Each listener that is set gets the same text, the entered one first; the changed
                // listener also gets planId, which is -1 in add mode.
                onNameEnteredListener?.run {
                    onNameEntered(name.text.toString())
                }
                onNameChangedListener?.run {
                    onNameChanged(planId, name.text.toString())
                }
                name.hideSoftKeyboard(requireActivity())
                dismiss()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the field's state, text included, under the key that onCreateDialog restores from.
        outState.putParcelable("name", name.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Stores -1 and an empty name, so the dialog opens in add mode with a blank field.
         */
        fun newInstanceAdd(): RenameReadingsPlanDialog {
            val dialog = RenameReadingsPlanDialog()
            val args = Bundle()
            args.putLong("planId", -1L)
            args.putString("planName", "")
            dialog.arguments = args
            return dialog
        }

        /**
         * currentName prefills the field, and a planId of 0 or more switches the title and
         * positive button to rename.
         */
        fun newInstanceRename(planId: Long, currentName: String): RenameReadingsPlanDialog {
            val dialog = RenameReadingsPlanDialog()
            val args = Bundle()
            args.putLong("planId", planId)
            args.putString("planName", currentName)
            dialog.arguments = args
            return dialog
        }
    }

    interface OnNameEnteredListener {
        fun onNameEntered(name: String)
    }

    interface OnNameChangedListener {
        fun onNameChanged(id: Long, name: String)
    }
}
