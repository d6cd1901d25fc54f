/*
 * Shows a passage with its coordinates in a dialog, lets the user type a comment, and on the add
 * button builds a Favorite and hands it to a registered listener. newInstance packs the text,
 * coords, book, chapter and selection into the arguments bundle, and onCreateDialog reads them
 * back both to fill the views and to build the Favorite. The typed comment survives recreation
 * through onSaveInstanceState, while the listener is a plain field that a recreated instance
 * starts without until it is set again.
 */
package org.tormetec.bibcs4.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.hideSoftKeyboard

/**
 * Favorite adding dialog fragment
 */
class AddFavoriteDialog : AppCompatDialogFragment() {

    companion object {

        fun newInstance(
            text: String,
            coords: String,
            book: Int,
            chapter: Int,
            selection: TextSelection
        ): AddFavoriteDialog {
            // Values go through the arguments Bundle so the framework can restore them when it
            // recreates the fragment.
            val fragment = AddFavoriteDialog()
            val args = Bundle().apply {
                putString("text", text)
                putString("coords", coords)
                putInt("book", book)
                putInt("chapter", chapter)
                // The selection is stored as an int array and rebuilt with the
                // TextSelection(IntArray) constructor when the add button is pressed.
                putIntArray("selection", selection.toIntArray())
            }
            fragment.arguments = args
            return fragment
        }
    }

    //UI elements references
    private lateinit var text: TextView
    private lateinit var comment: EditText
    private lateinit var coords: TextView

    private var onFavoriteAddListener: OnFavoriteAddListener? = null

    /**
     * Returns this so it can be chained directly after newInstance.
     */
    fun setOnFavoriteAddListener(listener: OnFavoriteAddListener): AddFavoriteDialog {
        onFavoriteAddListener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_add_favorite, null, false)

        //Favorite text
        text = dialogView.findViewById(R.id.favorite_text)
        text.typeface = OptionsManager.currentCsFont(activity!!)
        text.text = arguments?.getString("text") ?: ""

        //Favorite comment edit
        comment = dialogView.findViewById(R.id.favorite_comment)
        // Restores the comment written by onSaveInstanceState; on first show there is no saved
        // state and the field starts empty.
        comment.setText(savedInstanceState?.getString("comment") ?: "")

        //Coords
        coords = dialogView.findViewById(R.id.favorite_coords)
        // The coordinates are wrapped in parentheses, so missing coords display as "()".
        coords.text = "(${arguments?.getString("coords") ?: ""})"

        return context?.let {
            AlertDialog.Builder(it)
                .setTitle(R.string.favorite_title)
                .setView(dialogView)
                .setPositiveButton(R.string.action_add) { _, _ ->
                    this@AddFavoriteDialog.onFavoriteAddListener?.run {
                        // The Favorite is built only when a listener is set, but the keyboard is
                        // hidden either way.
                        val favorite = Favorite().apply {
                            text = arguments?.getString("text") ?: ""
                            coords = arguments?.getString("coords") ?: ""
                            comment = this@AddFavoriteDialog.comment.text.toString()
                            // getInt already yields 0 for a missing key; the elvis fallback only
                            // matters when arguments is null.
                            book = arguments?.getInt("book") ?: 0
                            chapter = arguments?.getInt("chapter") ?: 0
                            val selectionArray = arguments?.getIntArray("selection")
                            // A missing array gives TextSelection.EMPTY instead of failing.
                            selection = if (selectionArray != null) {
                                TextSelection(selectionArray)
                            } else {
                                TextSelection.EMPTY
                            }
                        }
                        this.onAddClicked(favorite)
                    };
                    comment.hideSoftKeyboard(activity!!)
                }
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
        }!!

    }

    /**
     * Saves the current comment text so onCreateDialog can put it back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("comment", comment.text.toString())
        super.onSaveInstanceState(outState)
    }

    interface OnFavoriteAddListener {
        fun onAddClicked(favorite: Favorite)
    }
}
