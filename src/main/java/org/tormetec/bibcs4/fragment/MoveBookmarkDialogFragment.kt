/*
 * Shows a dialog listing every bookmark group except the one a bookmark already belongs to, so the
 * user can pick a new group for it. newInstance stores the bookmark as Gson JSON in the arguments,
 * and onCreate parses it back. onCreateDialog builds the list with an adapter whose click reports
 * the bookmark and the chosen group to the listener and then closes the dialog. onActivityCreated
 * starts LoadGroupsTask, which reads the groups off the main thread and then either fills the
 * adapter or shows the empty view. The list's scroll state is saved across recreation and
 * reapplied once the data arrives.
 */
package org.tormetec.bibcs4.fragment

import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder

import java.lang.ref.WeakReference

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.MoveBookmarkGroupAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.Bookmark
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.util.animateAppear

/**
 * Move single bookmark/notes into different bookmark group
 */
class MoveBookmarkDialogFragment : AppCompatDialogFragment() {

    private lateinit var bookmark: Bookmark

    /**
     * Held only in this field and set by the caller through the setter. When it is null, picking a
     * group just closes the dialog.
     */
    private var onGroupSelectedListener: OnGroupSelectedListener? = null

    private lateinit var progress: View

    private lateinit var empty: View

    private lateinit var list: RecyclerView

    /**
     * Layout manager state saved before recreation. It is applied after the groups load and then
     * cleared, so later loads keep the user's current position.
     */
    private var lastPosition: Parcelable? = null

    /**
     * Sets group change listener
     */
    fun setOnGroupSelectedListener(listener: OnGroupSelectedListener) {
        onGroupSelectedListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val gson = GsonBuilder().create()
        val json = arguments?.getString("bookmark")
        bookmark = gson.fromJson(json, Bookmark::class.java)
        lastPosition = savedInstanceState?.getParcelable("list")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_move_bookmark, null, false)
        progress = view.findViewById(R.id.move_bookmark_progress)
        empty = view.findViewById(R.id.move_bookmark_empty)
        list = view.findViewById(R.id.move_bookmark_list)
        list.layoutManager = LinearLayoutManager(activity!!)
        list.itemAnimator = DefaultItemAnimator()
        // The adapter starts without data; LoadGroupsTask supplies it later through updateData.
        val adapter = MoveBookmarkGroupAdapter(activity!!) { _, g ->
            onGroupSelectedListener?.onGroupSelected(bookmark, g)
            dismiss()
        }
        list.adapter = adapter
        return AlertDialog.Builder(context!!)
                .setTitle(R.string.bookmarks_move_title)
                .setView(view)
                .setNegativeButton(R.string.action_cancel, null)
                .setCancelable(true)
                .create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getParcelable("list")
            // The state is applied now, while the list is still empty, and the load result applies
            // it again.
            list.layoutManager?.onRestoreInstanceState(lastPosition)
        }
        // The bookmark's own group id is passed so that group can be filtered out of the choices.
        LoadGroupsTask(this).execute(bookmark.groupId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("list", list.layoutManager?.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Group change listener
     */
    interface OnGroupSelectedListener {

        /**
         * Called when new group was selected for the bookmark
         */
        fun onGroupSelected(bookmark: Bookmark, group: BookmarkGroup)
    }

    /**
     * Asynchronously loading bookmark groups from the database
     */
    private class LoadGroupsTask(fragment: MoveBookmarkDialogFragment)
        : AsyncTask<Long?, Void?, List<BookmarkGroup>?>() {

        /**
         * Held weakly so a pending task does not keep the fragment alive. Each callback skips its
         * work once the fragment is gone.
         */
        private val fragment = WeakReference(fragment)

        override fun onPreExecute() {
            fragment.get()?.also {
                it.progress.visibility = View.VISIBLE
            }
        }

        /**
         * Any failure, including a collected fragment or a detached activity, yields null. For
         * example, groups with ids 1, 2 and 3 and a bookmark in group 2 give groups 1 and 3.
         */
        override fun doInBackground(vararg params: Long?): List<BookmarkGroup>? {
            return try {
                val context = fragment.get()!!.activity!!
                val database = BibleDatabase.getInstance(context)
                database.bookmarkDao.getGroups().filter{it.id != params[0]}
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: List<BookmarkGroup>?) {
            fragment.get()?.also {
                it.progress.visibility = View.GONE
                // A failed load and an empty result both show the empty view, which is animated
                // only if it is not already visible.
                if (result.isNullOrEmpty()) {
                    if (it.empty.visibility != View.VISIBLE)
                        it.empty.animateAppear()
                } else {
                    val adapter = it.list.adapter as MoveBookmarkGroupAdapter
                    adapter.updateData(result)
                    it.list.scheduleLayoutAnimation()
                    it.list.layoutManager?.onRestoreInstanceState(it.lastPosition)
                    it.lastPosition = null
                }
            }
        }
    }

    companion object {

        /**
         * Creates new instance of the fragment
         */
        fun newInstance(bookmark: Bookmark): MoveBookmarkDialogFragment {
            return MoveBookmarkDialogFragment().also {
                val bundle = Bundle()
                bundle.putString("bookmark", GsonBuilder().create().toJson(bookmark).toString())
                it.arguments = bundle
            }
        }
    }
}
