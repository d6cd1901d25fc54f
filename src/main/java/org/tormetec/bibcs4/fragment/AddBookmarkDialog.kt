/*
 * Shows a dialog where the user names a bookmark for a reading position and picks an existing
 * bookmark group or creates a new one. The position arrives as a JSON string in the fragment
 * arguments: newInstance writes it with a custom ChapterFilter serializer, and onCreate reads it
 * back with the matching deserializer. onCreateDialog builds the views, and onActivityCreated
 * starts a background task that loads the groups into the spinner. The Add click is wired in
 * onStart, and it reports a bookmark only once the spinner has an adapter and is visible. Saved
 * text and the spinner position wait in fields until that task can apply them.
 */
package org.tormetec.bibcs4.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import java.lang.ref.WeakReference
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.AddBookmarkGroupAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.converter.ChapterFilterDeserializer
import org.tormetec.bibcs4.model.converter.ChapterFilterSerializer
import org.tormetec.bibcs4.util.animateCollapseVertically
import org.tormetec.bibcs4.util.animateExpandVerticallyWrap
import org.tormetec.bibcs4.util.hideSoftKeyboard

/**
 * Add bookmark dialog
 */
class AddBookmarkDialog : AppCompatDialogFragment() {

    private var onBookmarkAddListener: OnBookmarkAddListener? = null
    /**
     * Parsed in onCreate, which runs before onCreateDialog reads locationSet.name.
     */
    private lateinit var locationSet: LocationSet
    /**
     * Stays null until onStart, so callbacks that run earlier skip it through the safe call.
     */
    private var positiveButton: Button? = null
    private lateinit var nameInput: TextInputLayout
    private lateinit var name: EditText
    private lateinit var groupProgress: View
    private lateinit var newGroupNameInput: TextInputLayout
    private lateinit var newGroupName: EditText
    private lateinit var groups: Spinner
    /**
     * Saved state of the new-group field. It is kept here rather than applied at once because the
     * loader task later overwrites that field with a default name.
     */
    private var storedGroupName: Parcelable? = null
    /**
     * A spinner position to restore once the adapter exists. -1 means there is nothing to restore.
     */
    private var storedGroup: Int = -1

    /**
     * Set event listener
     */
    fun setOnBookmarkAddListener(listener: OnBookmarkAddListener): AddBookmarkDialog {
        // Returns the dialog so the call can be chained after newInstance.
        this.onBookmarkAddListener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must use the deserializer that matches the serializer in newInstance, or the
        // ChapterFilter parts of the location set will not round-trip.
        val gson = GsonBuilder().registerTypeAdapter(ChapterFilter::class.java, ChapterFilterDeserializer).create()
        locationSet = gson.fromJson(arguments?.getString("locationSet"), LocationSet::class.java)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No parent is passed because the AlertDialog supplies the container, and the SuppressLint
        // annotation silences the lint warning about that.
        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_add_bookmark, null, false)
        nameInput = contentView.findViewById(R.id.bookmark_name_input)
        name = contentView.findViewById(R.id.bookmark_name)
        // Prefills the name of the location and puts the cursor at its end. Saved state on the
        // next line then replaces this text when the dialog is recreated.
        name.setText(locationSet.name)
        name.setSelection(name.text.length)
        (savedInstanceState?.getParcelable<TextView.SavedState>("name"))?.let(name::onRestoreInstanceState)
        // Clears the empty-name error set by the Add click as soon as the user edits the field.
        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (nameInput.error != null) {
                    nameInput.error = null
                    nameInput.isErrorEnabled = false
                }
            }
        })
        groupProgress = contentView.findViewById(R.id.bookmark_group_progress)
        newGroupNameInput = contentView.findViewById(R.id.bookmark_group_name_input)
        newGroupName = contentView.findViewById(R.id.bookmark_group_name)
        newGroupName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (newGroupNameInput.error != null) {
                    newGroupNameInput.error = null
                    newGroupNameInput.isErrorEnabled = false
                }
            }
        })
        // Only stored here, because the loader sets the default group name later and would
        // overwrite text restored now.
        storedGroupName = savedInstanceState?.getParcelable("newGroupName")
        groups = contentView.findViewById(R.id.bookmark_groups)
        groups.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                if (newGroupNameInput.visibility == View.VISIBLE) {
                    newGroupNameInput.animateCollapseVertically(150L)
                }
                updatePositiveButtonEnabled()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A row whose id is zero or less is treated as the new-group entry: the name field
                // expands and takes focus. Any other row collapses that field.
                if (id <= 0) {
                    if (newGroupNameInput.visibility != View.VISIBLE) {
                        newGroupNameInput.animateExpandVerticallyWrap(150L)
                        newGroupNameInput.error = null
                        newGroupName.requestFocus()
                    }
                } else {
                    if (newGroupNameInput.visibility == View.VISIBLE) {
                        newGroupNameInput.animateCollapseVertically(150L)
                    }
                }
                updatePositiveButtonEnabled()
            }
        }
        // Falls back to -1 when there is no saved state.
        storedGroup = savedInstanceState?.getInt("group") ?: -1

        // The positive button gets a null listener here. AlertDialog's own handler would dismiss
        // on every click, so onStart replaces the button's click listener to keep the dialog open
        // when validation fails.
        return AlertDialog.Builder(context!!)
                .setTitle(R.string.bookmark_add)
                .setView(contentView)
                .setPositiveButton(R.string.action_add, null)
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
    }

    override fun onStart() {
        super.onStart()
        // The button is looked up only after super.onStart, where the dialog fragment shows its
        // dialog.
        positiveButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)?.also {
            it.setOnClickListener {
                // Both checks run before the combined condition, so both error messages can appear
                // at once.
                val contentNotEmpty = name.text.isNotEmpty()
                if (!contentNotEmpty) {
                    nameInput.error = getString(R.string.bookmark_name_empty)
                }
                // A hidden new-group field counts as valid, since an existing group is selected.
                val groupNameNotEmpty = newGroupNameInput.visibility != View.VISIBLE || newGroupName.text.isNotEmpty()
                if (!groupNameNotEmpty) {
                    newGroupNameInput.error = getString(R.string.bookmark_group_name_empty)
                }
                if (groups.adapter != null && groups.visibility == View.VISIBLE && contentNotEmpty && groupNameNotEmpty) {
                    // When the selected group is the new-group entry, its name is overwritten with
                    // the typed text before the group is passed on. This changes the item held by
                    // the adapter.
                    onBookmarkAddListener?.onBookmarkAdded(name.text.toString(), locationSet, (groups.adapter as AddBookmarkGroupAdapter).getItem(groups.selectedItemPosition).apply {
                        if (isNew) {
                            name = newGroupName.text.toString()
                        }
                    })
                    // Hides the keyboard before dismiss, while the view is still attached.
                    name.hideSoftKeyboard(activity!!)
                    dismiss()
                }
            }
        }
    }

    /**
     * Update enabled state of positive button (if possible)
     */
    private fun updatePositiveButtonEnabled() {
        // Called from the spinner's selection callbacks, so the button follows the loader's
        // progress.
        positiveButton?.isEnabled = groups.adapter != null && groups.visibility == View.VISIBLE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Started here because doInBackground needs the fragment's activity to open the database.
        GroupLoaderTask(this).execute()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        with(outState) {
            // These keys must match the ones read back in onCreateDialog.
            putParcelable("name", name.onSaveInstanceState())
            // If nothing is selected, this stores AdapterView.INVALID_POSITION (-1), which matches
            // the field's "nothing to restore" value.
            putInt("group", groups.selectedItemPosition)
            putParcelable("newGroupName", newGroupName.onSaveInstanceState())
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Bookmark add dialog event listener
     */
    interface OnBookmarkAddListener {
        /**
         * Method called on "Add" button pressed
         *
         * @param name bookmark name
         * @param locationSet reading position
         * @param group target bookmark group
         */
        fun onBookmarkAdded(name: String, locationSet: LocationSet, group: BookmarkGroup)
    }

    companion object {
        /**
         * Construct new instance of the dialog
         *
         * @param locationSet reading position for which to create bookmark
         * @return Bookmark add dialog
         */
        fun newInstance(locationSet: LocationSet): AddBookmarkDialog {
            return AddBookmarkDialog().apply {
                arguments = Bundle().apply {
                    // The serializer counterpart of the deserializer used in onCreate.
                    val gson = GsonBuilder().registerTypeAdapter(ChapterFilter::class.java, ChapterFilterSerializer).create()
                    putString("locationSet", gson.toJson(locationSet).toString())
                }
            }
        }
    }

    /**
     * Task used to load all existing groups
     */
    private class GroupLoaderTask(fragment: AddBookmarkDialog) : AsyncTask<Void, Void, List<BookmarkGroup>>() {

        /**
         * Held weakly so the task does not keep a closed dialog in memory. Each callback checks
         * get() before using the fragment.
         */
        private val fragment: WeakReference<AddBookmarkDialog> = WeakReference(fragment)

        override fun onPreExecute() {
            fragment.get()?.run {
                // On the first run this happens before onStart, so positiveButton is still null
                // and nothing changes.
                positiveButton?.isEnabled = false
            }
        }

        override fun doInBackground(vararg params: Void?): List<BookmarkGroup> {
            return try {
                // If the fragment or its activity is gone, the !! operators throw. The catch below
                // turns that, and any database error, into an empty list.
                with(fragment.get()!!) {
                    val db = BibleDatabase.getInstance(activity!!)
                    db.bookmarkDao.getGroups()
                }
            } catch (ignored: Exception) {
                // With an empty list, the spinner offers only the new-group entry.
                emptyList()
            }
        }

        override fun onPostExecute(result: List<BookmarkGroup>) {
            // Skips all view updates if the fragment has been collected or detached from its
            // activity.
            fragment.get()?.takeIf { it.activity != null }?.run {
                groupProgress.visibility = View.GONE
                // Numbers the default name one past the loaded count. For example, with 3 existing
                // groups it becomes the default label followed by " 4".
                newGroupName.setText(String.format(getString(R.string.bookmark_group_default) + " " + (result.size + 1)))
                newGroupName.setSelection(newGroupName.text.length)
                // Applied after the default name so the user's saved text wins.
                storedGroupName?.let {
                    newGroupName.onRestoreInstanceState(it)
                    storedGroupName = null
                }
                // Appends an unsaved group whose ord is one past the last loaded group's ord. For
                // example, if the last ord is 5 the new one gets 6, and an empty list gives 1.
                groups.adapter = AddBookmarkGroupAdapter(activity as AppCompatActivity, result.plus(BookmarkGroup().apply {
                    ord = (result.lastOrNull()?.ord ?: 0) + 1
                    name = getString(R.string.bookmark_group_new)
                }))
                // The saved position can only be applied once the adapter is set. It is then
                // cleared so it applies only once.
                if (storedGroup > -1) {
                    groups.setSelection(storedGroup)
                    storedGroup = -1
                }
                // Reveals the spinner. Its selection callback then calls
                // updatePositiveButtonEnabled, which now sees an adapter.
                groups.animateExpandVerticallyWrap()
            }
        }
    }

}
