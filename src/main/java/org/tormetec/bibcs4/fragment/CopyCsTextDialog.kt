/*
 * Asks the user to confirm copying a text and offers a checkbox. When the positive button is
 * pressed, it hands the text and the checkbox state to the listener. The text travels in the
 * fragment arguments under ARG_TEXT. The checkbox state is saved under "reminder" and read back
 * when the dialog is built again. The listener is only set through a setter, so the owner must set
 * it again after the dialog is recreated.
 */
package org.tormetec.bibcs4.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import org.tormetec.bibcs4.R

/**
 * Copy Cs-text to clipboard confirmation dialog
 */
class CopyCsTextDialog : AppCompatDialogFragment() {

    /**
     * Proceed action listener (after user approved)
     */
    interface OnProceedListener {
        fun onProceed(text: String, doNotShowAgain: Boolean)
    }

    private var onProceedListener: OnProceedListener? = null
    /**
     * This is assigned in onCreateDialog. onSaveInstanceState reads it, so the dialog must have
     * been created before state is saved.
     */
    private lateinit var reminder: CheckBox

    fun setOnProceedListener(listener: OnProceedListener) {
        onProceedListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(context!!)
                .setTitle(R.string.reader_copy_cs_title)
        @SuppressLint("InflateParams")
        val dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_copy_cs_text, null, false).also { view ->
                    reminder = view.findViewById(R.id.copy_cs_text_reminder)
                    // Restores the checkbox state so the user's choice survives recreation.
                    if (savedInstanceState != null) {
                        reminder.isChecked = savedInstanceState.getBoolean("reminder")
                    }
                }
        // If the text argument is missing, an empty string is passed on. Cancel, back or an
        // outside tap only dismiss the dialog and never call the listener.
        return dialogBuilder.setView(dialogView)
                .setPositiveButton(R.string.action_understood) { _, _ ->
                    onProceedListener?.onProceed(arguments?.getString(ARG_TEXT) ?: "",
                            reminder.isChecked)
                }
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("reminder", reminder.isChecked)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val ARG_TEXT = "text"

        /**
         * The text is kept in the fragment arguments so that it survives recreation of the dialog.
         */
        fun newInstance(text: String) = CopyCsTextDialog().also {
            it.arguments = Bundle().also { args ->
                args.putString(ARG_TEXT, text)
            }
        }
    }
}
