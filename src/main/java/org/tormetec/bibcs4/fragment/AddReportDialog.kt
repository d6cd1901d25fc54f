/*
 * Shows a dialog with a text passage, its coordinates in parentheses, and an editable comment.
 * When the user sends, it builds a Report from the fragment arguments plus that comment and passes
 * it to the listener. newInstance must be used so the arguments exist; onCreateDialog reads them
 * on every creation. onSaveInstanceState keeps the typed comment across recreation. The listener
 * lives only in a field, so after recreation it stays null until a caller sets it again, and
 * sending then builds nothing.
 */
package org.tormetec.bibcs4.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Report
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.hideSoftKeyboard

/**
 * AlertDialog for reporting Bible text stored in [Report] instance
 */
class AddReportDialog : AppCompatDialogFragment() {

    private lateinit var text: TextView
    private lateinit var coords: TextView
    private lateinit var comment: EditText


    /**
     * Null means sending only hides the keyboard and produces no Report.
     */
    private var onReportAddListener: OnReportAddListener? = null
    /**
     * Returns this so the call can be chained straight after newInstance.
     */
    fun setOnReportAddListener(listener: OnReportAddListener): AddReportDialog {
        this.onReportAddListener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        @SuppressLint("InflateParams")
        val customView = inflater.inflate(R.layout.dialog_add_report, null, false)

        text = customView.findViewById(R.id.report_text)
        // A true IS_CS flag uses the font chosen in OptionsManager and the cs default size;
        // otherwise only the ru default size is applied and the default typeface stays.
        if (arguments?.getBoolean(IS_CS, false) == true) {
            text.typeface = OptionsManager.currentCsFont(activity!!)
            text.textSize = resources.getInteger(R.integer.set_fonts_cs_size_default).toFloat()
        } else {
            text.textSize = resources.getInteger(R.integer.set_fonts_ru_size_default).toFloat()
        }
        text.text = arguments?.getString(TEXT) ?: ""

        comment = customView.findViewById(R.id.report_comment)
        // The comment comes from saved state, not from the arguments, so the first creation starts
        // empty and a recreated dialog keeps what was typed.
        comment.setText(savedInstanceState?.getString(COMMENT) ?: "")

        coords = customView.findViewById(R.id.report_coords)
        // A missing coords argument still shows "()".
        coords.text = "(${arguments?.getString(COORDS) ?: ""})"

        return AlertDialog.Builder(context!!)
                .setTitle(R.string.report_title)
                .setView(customView)
                .setPositiveButton(R.string.action_send) { _, _ ->
                    onReportAddListener?.run {
                        // Every field except the comment is read again from the arguments at click
                        // time, so the Report matches what newInstance stored; a missing book or
                        // chapter falls back to 0.
                        val report = Report()
                        report.text = arguments?.getString(TEXT) ?: ""
                        report.coords = arguments?.getString(COORDS) ?: ""
                        report.comment = comment.text.toString()
                        report.book = arguments?.getInt(BOOK) ?: 0
                        report.chapter = arguments?.getInt(CHAPTER) ?: 0
                        report.isCs = arguments?.getBoolean(IS_CS) ?: false
                        onAddClicked(report)
                    }
                    // This runs whether or not a listener was set.
                    comment.hideSoftKeyboard(activity!!)
                }
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
    }

    /**
     * Saves only the comment, because everything else is rebuilt from the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(COMMENT, comment.text.toString())
        super.onSaveInstanceState(outState)
    }

    interface OnReportAddListener {
        fun onAddClicked(report: Report)
    }

    companion object {

        private const val TEXT = "text"
        private const val COMMENT = "comment"
        private const val COORDS = "coords"

        private const val BOOK = "book"
        private const val CHAPTER = "chapter"
        private const val IS_CS = "isCs"

        /**
         * Packs all values into the arguments Bundle, which is what onCreateDialog and the send
         * button later read.
         */
        fun newInstance(text: String, coords: String, book: Int, chapter: Int, isCs: Boolean): AddReportDialog {
            val dialog = AddReportDialog()
            val args = Bundle()
            args.putString(TEXT, text)
            args.putString(COORDS, coords)
            args.putInt(BOOK, book)
            args.putInt(CHAPTER, chapter)
            args.putBoolean(IS_CS, isCs)
            dialog.arguments = args
            return dialog
        }

    }

}
