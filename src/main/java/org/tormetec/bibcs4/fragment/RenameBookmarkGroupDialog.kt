/*
 * Shows a dialog for renaming a bookmark group, which arrives as a JSON string in the fragment
 * arguments and is rebuilt with Gson in onCreate before onCreateDialog reads its name.
 * onCreateDialog fills the text field, restores any edited text from saved state and clears the
 * field's error as soon as the user types. onStart then takes over the positive button, so an
 * empty name shows an error instead of closing the dialog. A non-empty name is written into the
 * group and handed to the registered listener before the dialog is dismissed.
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
import com.google.gson.GsonBuilder
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.util.hideSoftKeyboard

class RenameBookmarkGroupDialog : AppCompatDialogFragment() {

    /**
     * Gson builds a new object from the JSON, so renaming edits this copy and not the instance the
     * caller passed to newInstance.
     */
    private lateinit var group: BookmarkGroup
    private lateinit var nameInput: TextInputLayout
    private lateinit var name: EditText

    /**
     * A plain field, so a fragment instance the system recreates starts with null here and
     * notifies nobody until the listener is set again.
     */
    private var onNameChangedListener: OnNameChangedListener? = null

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun setOnNameChangedListener(listener: OnNameChangedListener): RenameBookmarkGroupDialog {
        this.onNameChangedListener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gson = GsonBuilder().create()
        this.group = gson.fromJson(arguments?.getString("group"),
                BookmarkGroup::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_rename_bookmark_group, null, false)
        nameInput = contentView.findViewById(R.id.bookmark_group_name_input)
        name = contentView.findViewById(R.id.bookmark_group_name)
        // The stored name goes in first and the cursor moves to its end; the restore below runs
        // afterwards, so text typed before a recreation replaces it.
        name.setText(group.name)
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
                // Clears an error left by a rejected empty submit on the next edit; the null check
                // keeps ordinary keystrokes from resetting the layout.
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
                .setTitle(R.string.bookmark_group_rename)
                .setView(contentView)
                .setPositiveButton(R.string.action_rename, null)
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
    }

    override fun onStart() {
        super.onStart()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (name.text.isEmpty()) {
                nameInput.error = getString(R.string.bookmark_group_name_empty)
            } else {
                // The group is renamed only when a listener is set, and is then passed to it; with
                // no listener the dialog just closes.
                onNameChangedListener?.run {
                    group.name = name.text.toString()
                    onNameChanged(group)
                }
                name.hideSoftKeyboard(requireActivity())
                dismiss()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the field's own state, text included, under the key that onCreateDialog reads
        // back.
        outState.putParcelable("name", name.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun newInstance(group: BookmarkGroup): RenameBookmarkGroupDialog {
            val dialog = RenameBookmarkGroupDialog()
            val args = Bundle()
            val gson = GsonBuilder().create()
            // The group travels as JSON under "group", so onCreate can rebuild it from the
            // arguments, which the system keeps when it recreates the fragment.
            args.putString("group", gson.toJson(group).toString())
            dialog.arguments = args
            return dialog
        }
    }

    interface OnNameChangedListener {
        fun onNameChanged(group: BookmarkGroup)
    }
}
