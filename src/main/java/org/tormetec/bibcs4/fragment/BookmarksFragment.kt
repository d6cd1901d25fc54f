/*
 * Shows bookmark groups in a spinner and the bookmarks of the selected group in a list, with
 * actions to rename, move, delete and clear. Each database operation runs in a nested AsyncTask
 * that holds the fragment weakly and updates the views in onPostExecute. reloadGroups starts
 * LoadBookmarkGroupsTask, which installs the spinner adapter. The spinner's selection callback
 * then starts LoadBookmarksTask for the chosen group id. storedGroup and lastPosition carry the
 * spinner position and scroll state across a reload or recreation, and are applied once when the
 * next load finishes. The two dialog flags let the confirmation dialogs be shown again after
 * recreation.
 */
package org.tormetec.bibcs4.fragment

import android.content.BroadcastReceiver
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.lang.ref.WeakReference

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.BookmarksGroupAdapter
import org.tormetec.bibcs4.adapter.BookmarksListAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.Bookmark
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.util.LocalBroadcasts
import org.tormetec.bibcs4.util.animateAppear
import org.tormetec.bibcs4.util.animateCollapseVertically
import org.tormetec.bibcs4.util.animateDisappear
import org.tormetec.bibcs4.util.animateExpandVerticallyWrap
import org.tormetec.bibcs4.util.showDelayed

/**
 * The tags let onActivityCreated find these dialog fragments after recreation and attach the
 * listeners again.
 */
private const val TAG_RENAME_BOOKMARK_GROUP_DIALOG = "DIALOG_RENAME_BOOKMARK_GROUP"
private const val TAG_MOVE_BOOKMARK_DIALOG = "DIALOG_MOVE_BOOKMARK"

/**
 * Fragment: bookmarks
 */
class BookmarksFragment : Fragment() {

    /**
     * Interface notifying that a bookmark is selected
     */
    interface OnBookmarkSelectedListener {
        /**
         * Bookmark has been selected from the list
         * @param bookmark Bookmark to be opened
         */
        fun onBookmarkSelected(bookmark: Bookmark)
    }

    private lateinit var groupsLayout: View
    private lateinit var groupRename: View
    private lateinit var groups: Spinner
    private lateinit var list: RecyclerView
    private lateinit var progress: View
    private lateinit var noGroups: View
    private lateinit var emptyGroup: View

    private lateinit var bookmarkAddedReceiver: BroadcastReceiver

    /**
     * Only the indefinite retry snackbar from group loading is kept here, so onHiddenChanged can
     * dismiss it.
     */
    private var snackbar: Snackbar? = null
    /**
     * Kept so that picking another group cancels the load that is still running.
     */
    private var listLoadingTask: LoadBookmarksTask? = null

    private var onBookmarkSelectedListener: OnBookmarkSelectedListener? = null
    /**
     * Scroll state that is restored once after the next bookmark list loads, then cleared.
     */
    private var lastPosition: Parcelable? = null
    /**
     * A value of -1 means no position is waiting; a successful group load applies any stored
     * position and then resets it to -1.
     */
    private var storedGroup = -1

    /**
     * These confirmation dialogs are plain AlertDialogs, not dialog fragments, so these flags are
     * what lets onActivityCreated show them again after recreation.
     */
    private var bookmarksDiscardDialogVisible = false
    private var groupDeleteDialogVisible = false

    /**
     * Sets listener notifying that bookmark has been selected (tapped in the list)
     */
    fun setOnBookmarkSelectedListener(listener: OnBookmarkSelectedListener) {
        this.onBookmarkSelectedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered in every onCreateView and unregistered in onDestroyView. A reload with true
        // keeps the current group and scroll position when a bookmark is added elsewhere.
        bookmarkAddedReceiver = LocalBroadcasts.registerBookmarkAddedReceiver(inflater.context) {
            this@BookmarksFragment.reloadGroups(true)
        }

        val view = inflater.inflate(R.layout.bookmarks, container, false)

        groupsLayout = view.findViewById(R.id.bookmarks_groups_layout)
        groupRename = view.findViewById(R.id.bookmarks_group_rename)
        groupRename.setOnClickListener(View.OnClickListener {
            // Renames the group currently shown in the spinner.
            val frag = RenameBookmarkGroupDialog.newInstance(groups.selectedItem as BookmarkGroup)
            frag.setOnNameChangedListener(bookmarkGroupRenamedListener)
            frag.show(fragmentManager!!, TAG_RENAME_BOOKMARK_GROUP_DIALOG)
        })
        groups = view.findViewById(R.id.bookmarks_groups)
        groups.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // With no group selected, the list is emptied and renaming is hidden.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                (list.adapter as? BookmarksListAdapter)?.clearData()
                groupRename.visibility = View.GONE
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A cancelled AsyncTask does not run onPostExecute, so bookmarks of a group that
                // was left behind cannot overwrite the list.
                listLoadingTask?.cancel(true)
                listLoadingTask = LoadBookmarksTask(this@BookmarksFragment)
                // The spinner item id is passed as the group id to query.
                listLoadingTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id)
                groupRename.visibility = View.VISIBLE
            }

        }

        list = view.findViewById(R.id.bookmarks_list)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.addItemDecoration(DividerItemDecoration(inflater.context, DividerItemDecoration.VERTICAL))
        list.itemAnimator = DefaultItemAnimator()
        // The three callbacks handle a tap (open the bookmark), a move request (pick a target
        // group) and a delete (remove from the database).
        val adapter = BookmarksListAdapter(inflater.context, { _, b ->
            onBookmarkSelectedListener?.onBookmarkSelected(b)
        }, { _, b ->
            val frag = MoveBookmarkDialogFragment.newInstance(b)
            frag.setOnGroupSelectedListener(bookmarkMovedListener)
            frag.show(fragmentManager!!, TAG_MOVE_BOOKMARK_DIALOG)
        }, { _, b ->
            DeleteBookmarkTask(this@BookmarksFragment).execute(b)
        })
        adapter.itemTouchHelper.attachToRecyclerView(list)
        list.adapter = adapter

        progress = view.findViewById(R.id.bookmarks_progress)
        noGroups = view.findViewById(R.id.bookmarks_empty)
        emptyGroup = view.findViewById(R.id.bookmarks_group_empty)
        view.findViewById<View>(R.id.bookmarks_group_delete).setOnClickListener {
            this.showGroupDeleteDialog()
        }

        setHasOptionsMenu(true)

        return view
    }

    /**
     * storedGroup and lastPosition are restored before reloadGroups(false). Passing false keeps
     * these restored values instead of reading the new, still empty spinner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            storedGroup = savedInstanceState.getInt("storedGroup")
            lastPosition = savedInstanceState.getParcelable("list")
            // The loading tasks clear the list, so lastPosition is applied again once the
            // bookmarks arrive.
            list.layoutManager?.onRestoreInstanceState(lastPosition)
            bookmarksDiscardDialogVisible = savedInstanceState.getBoolean("bookmarksDiscardDialogVisible", false)
            if (bookmarksDiscardDialogVisible) {
                showBookmarksDiscardDialog()
            }
            groupDeleteDialogVisible = savedInstanceState.getBoolean("groupDeleteDialogVisible", false)
            if (groupDeleteDialogVisible) {
                this.showGroupDeleteDialog()
            }
        }

        (fragmentManager?.findFragmentByTag(TAG_RENAME_BOOKMARK_GROUP_DIALOG) as? RenameBookmarkGroupDialog)
                ?.setOnNameChangedListener(bookmarkGroupRenamedListener)

        (fragmentManager?.findFragmentByTag(TAG_MOVE_BOOKMARK_DIALOG) as? MoveBookmarkDialogFragment)
                ?.setOnGroupSelectedListener(bookmarkMovedListener)

        this.reloadGroups(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcasts.unregisterReceiver(layoutInflater.context, bookmarkAddedReceiver)
    }

    /**
     * With true, the current spinner position and scroll are captured first. With false, whatever
     * storedGroup and lastPosition already hold is reused, for example values from a saved state.
     */
    fun reloadGroups(savePreviousState: Boolean) {
        if (savePreviousState) {
            storedGroup = groups.selectedItemPosition
            lastPosition = list.layoutManager?.onSaveInstanceState()
        }
        LoadBookmarkGroupsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Animates only when the visibility actually changes, so repeated calls do not replay the
     * animation.
     */
    private fun checkEmptyViewVisibility() {
        if ((list.adapter as BookmarksListAdapter).itemCount > 0) {
            if (emptyGroup.visibility != View.GONE) {
                emptyGroup.animateDisappear()
            }
        } else {
            if (emptyGroup.visibility != View.VISIBLE) {
                emptyGroup.animateAppear()
            }
        }
    }

    /**
     * Yes deletes every bookmark in the selected group. The dismiss listener resets the flag
     * however the dialog closes.
     */
    private fun showBookmarksDiscardDialog() {
        bookmarksDiscardDialogVisible = true
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.bookmarks_clear_message)
                .setPositiveButton(R.string.action_yes) { _, _ ->
                    DeleteBookmarksFromGroupTask(this).execute(this.groups.selectedItem as BookmarkGroup)
                }
                .setNegativeButton(R.string.action_no, null)
                .setOnDismissListener {
                    bookmarksDiscardDialogVisible = false
                }
                .show()
    }

    /**
     * Yes deletes the selected group itself, after which the groups are reloaded.
     */
    private fun showGroupDeleteDialog() {
        groupDeleteDialogVisible = true
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.bookmarks_group_delete_message)
                .setPositiveButton(R.string.action_yes) { _, _ ->
                    DeleteGroupTask(this).execute(this.groups.selectedItem as BookmarkGroup)
                }
                .setNegativeButton(R.string.action_no, null)
                .setOnDismissListener {
                    groupDeleteDialogVisible = false
                }
                .show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bookmarks, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity?.setTitle(R.string.bookmarks_title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_discard -> {
                // Counts the bookmarks in the list adapter, so the discard dialog appears only
                // when the current group has bookmarks.
                val groupNumber = list.adapter?.itemCount ?: 0
                if (groupNumber > 0) {
                    showBookmarksDiscardDialog()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Saves the live spinner position and scroll rather than the fields, so the state is current
     * even if no reload captured it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("storedGroup", groups.selectedItemPosition)
        outState.putParcelable("list", list.layoutManager?.onSaveInstanceState())
        outState.putBoolean("bookmarksDiscardDialogVisible", bookmarksDiscardDialogVisible)
        outState.putBoolean("groupDeleteDialogVisible", groupDeleteDialogVisible)
        super.onSaveInstanceState(outState)
    }

    /**
     * When the fragment is hidden, the indefinite retry snackbar is dismissed so it does not stay
     * on screen.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    /**
     * Internal task for loading bookmark groups from DB
     */
    private class LoadBookmarkGroupsTask(fragment: BookmarksFragment) : AsyncTask<Void, Void, List<BookmarkGroup>?>() {

        /**
         * The weak reference lets the fragment be collected while the task runs; each callback
         * checks for null.
         */
        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            // Empties the list and shows progress before the groups load. The old snackbar
            // reference is only dropped, not dismissed.
            fragment.get()?.let { fragment ->
                fragment.snackbar = null
                (fragment.list.adapter as? BookmarksListAdapter)?.clearData()
                fragment.progress.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg params: Void): List<BookmarkGroup>? {
            return try {
                // If the fragment or activity is gone, the !! throws. The catch turns that into
                // null, and onPostExecute then does nothing because the fragment check fails.
                BibleDatabase.getInstance(fragment.get()!!.activity!!).bookmarkDao.getGroups()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A non-empty list fills the spinner; an empty list collapses the group bar and shows the
         * no-groups view; null means an error and shows a retry snackbar.
         */
        override fun onPostExecute(result: List<BookmarkGroup>?) {
            super.onPostExecute(result)
            val frag = fragment.get()
            if (frag != null && frag.activity != null) {
                frag.progress.visibility = View.GONE
                if (result != null) {
                    if (result.isNotEmpty()) {
                        frag.groupRename.visibility = View.VISIBLE
                        // A new adapter makes the spinner report a selection, which starts
                        // LoadBookmarksTask through the item-selected listener.
                        frag.groups.adapter = BookmarksGroupAdapter(frag.activity as AppCompatActivity, result)
                        // For example, a storedGroup of 2 reselects the third group that was shown
                        // before the reload.
                        if (frag.storedGroup > -1) {
                            frag.groups.setSelection(frag.storedGroup)
                        }
                        if (frag.groupsLayout.visibility != View.VISIBLE) {
                            frag.groupsLayout.animateExpandVerticallyWrap()
                        }
                        frag.noGroups.visibility = View.GONE
                    } else {
                        if (frag.groupsLayout.visibility == View.VISIBLE) {
                            frag.groupsLayout.animateCollapseVertically()
                        }
                        if (frag.noGroups.visibility != View.VISIBLE) {
                            frag.noGroups.animateAppear()
                        }
                    }
                    // Reset only when loading succeeded, so a retry after an error still restores
                    // the same position.
                    frag.storedGroup = -1
                } else {
                    if (frag.groupsLayout.visibility == View.VISIBLE) {
                        frag.groupsLayout.animateCollapseVertically()
                    }
                    val sb = Snackbar.make(frag.list, R.string.bookmarks_error, Snackbar.LENGTH_INDEFINITE)
                    sb.setAction(R.string.action_retry) {
                        frag.reloadGroups(false)
                    }
                    sb.showDelayed()
                    frag.snackbar = sb
                }
            }
        }
    }

    /**
     * Internal task for loading bookmark from DB
     */
    private class LoadBookmarksTask(fragment: BookmarksFragment) : AsyncTask<Long, Void, List<Bookmark>?>() {

        /**
         * Holds the fragment weakly, like the other tasks.
         */
        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            fragment.get()?.let { fragment ->
                fragment.snackbar = null
                fragment.progress.visibility = View.VISIBLE
                // The empty-group view is hidden at once while loading, so it does not flash for a
                // group that has bookmarks.
                fragment.emptyGroup.visibility = View.GONE
                (fragment.list.adapter as? BookmarksListAdapter)?.clearData()
            }
        }

        /**
         * params[0] is the group id from the spinner selection.
         */
        override fun doInBackground(vararg params: Long?): List<Bookmark>? {
            return try {
                BibleDatabase.getInstance(fragment.get()!!.activity!!).bookmarkDao
                        .getBookmarksForGroup(params[0]!!)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * On success the list is filled and the scroll restored; on error a short snackbar appears
         * without a retry.
         */
        override fun onPostExecute(result: List<Bookmark>?) {
            super.onPostExecute(result)
            fragment.get()?.let { fragment ->
                fragment.progress.visibility = View.GONE
                if (result != null) {
                    (fragment.list.adapter as BookmarksListAdapter).updateData(
                            result, (fragment.groups.adapter?.count ?: 0) > 1)
                    fragment.list.scheduleLayoutAnimation()
                    // lastPosition is cleared after use, so later group switches do not reuse an
                    // old scroll position.
                    fragment.list.layoutManager?.onRestoreInstanceState(fragment.lastPosition)
                    fragment.lastPosition = null
                    if (result.isEmpty()) {
                        if (fragment.emptyGroup.visibility != View.VISIBLE) {
                            fragment.emptyGroup.animateAppear()
                        }
                    } else {
                        fragment.emptyGroup.visibility = View.GONE
                    }
                } else {
                    val sb = Snackbar.make(fragment.list, R.string.bookmarks_error, Snackbar.LENGTH_LONG)
                    sb.showDelayed()
                }
            }
        }
    }

    /**
     * Internal task for update (rename) a group in db
     */
    private class RenameBookmarkGroupTask(fragment: BookmarksFragment) : AsyncTask<BookmarkGroup, Void, Boolean>() {

        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        /**
         * Writes the renamed group. Any exception, including a missing fragment, results in false.
         */
        override fun doInBackground(vararg params: BookmarkGroup): Boolean {
            return try {
                BibleDatabase.getInstance(fragment.get()!!.activity!!).bookmarkDao
                        .updateGroup(params[0])
                true
            } catch (e: Exception) {
                false
            }
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            val frag = fragment.get()
            if (frag != null) {
                if (result) {
                    // Reloads with true so the same group and scroll position stay selected after
                    // the rename.
                    frag.reloadGroups(true)
                } else {
                    val sb = Snackbar.make(frag.list, R.string.bookmarks_group_rename_error, Snackbar.LENGTH_LONG)
                    sb.showDelayed()
                }
            }
        }
    }

    /**
     * Internal task for deleting bookmarks from global db
     */
    private class DeleteBookmarkTask(fragment: BookmarksFragment) : AsyncTask<Bookmark, Void, Boolean>() {

        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        /**
         * The bookmark is removed only from the database here; the list itself is not changed by
         * this task.
         */
        override fun doInBackground(vararg params: Bookmark): Boolean {
            return try {
                fragment.get()?.let { fragment ->
                    fragment.activity?.let { activity ->
                        BibleDatabase.getInstance(activity).bookmarkDao
                                .deleteBookmarks(*params)
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * After a successful delete, it only checks whether the empty-group view should now
         * appear.
         */
        override fun onPostExecute(result: Boolean) {
            if (result) {
                fragment.get()?.checkEmptyViewVisibility()
            }
        }
    }

    /**
     * Internal task for deleting all bookmarks from a group in global db
     */
    private class DeleteBookmarksFromGroupTask(fragment: BookmarksFragment) : AsyncTask<BookmarkGroup, Void, Boolean>() {

        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        /**
         * params[0] is the group whose bookmarks are deleted by its id.
         */
        override fun doInBackground(vararg params: BookmarkGroup): Boolean {
            return try {
                fragment.get()?.let { fragment ->
                    fragment.activity?.let { activity ->
                        BibleDatabase.getInstance(activity).bookmarkDao
                                .deleteBookmarksFromGroup(params[0].id)
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Empties the list to match the database and shows the empty-group view.
         */
        override fun onPostExecute(result: Boolean) {
            if (result) {
                fragment.get()?.let { fragment ->
                    (fragment.list.adapter as? BookmarksListAdapter)?.clearData()
                    fragment.checkEmptyViewVisibility()
                }
            }
        }
    }

    /**
     * Internal task for deleting a bookmark group from global db
     */
    private class DeleteGroupTask(fragment: BookmarksFragment) : AsyncTask<BookmarkGroup, Void, Boolean>() {

        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        /**
         * Removes the group passed in, the one selected when Yes was pressed.
         */
        override fun doInBackground(vararg params: BookmarkGroup): Boolean {
            return try {
                fragment.get()?.let { fragment ->
                    fragment.activity?.let { activity ->
                        BibleDatabase.getInstance(activity).bookmarkDao
                                .deleteGroup(params[0])
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Reloads with false. storedGroup is normally -1 by now, so the spinner keeps its default
         * first selection.
         */
        override fun onPostExecute(result: Boolean) {
            if (result) {
                fragment.get()?.reloadGroups(false)
            }
        }
    }

    /**
     * Listener for event when group to which bookmark should be moved is selected
     */
    private val bookmarkMovedListener = object : MoveBookmarkDialogFragment.OnGroupSelectedListener {
        override fun onGroupSelected(bookmark: Bookmark, group: BookmarkGroup) {
            // The order matters because MoveBookmarkTask casts params[0] to Bookmark and params[1]
            // to BookmarkGroup.
            MoveBookmarkTask(this@BookmarksFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookmark, group)
        }
    }

    /**
     * Internal task for moving a bookmark to another group in global db
     */
    private class MoveBookmarkTask(fragment: BookmarksFragment) : AsyncTask<Any, Void, Bookmark?>() {

        private val fragment: WeakReference<BookmarksFragment> = WeakReference(fragment)

        /**
         * Changes the passed bookmark object in place and returns it so onPostExecute can remove
         * it from the list.
         */
        override fun doInBackground(vararg params: Any): Bookmark? {
            return try {
                val dao = BibleDatabase.getInstance(fragment.get()?.activity!!).bookmarkDao
                val bookmark = params[0] as Bookmark
                val group = params[1] as BookmarkGroup
                bookmark.groupId = group.id
                // Puts the bookmark at the end of the target group; for example, a maximum order
                // of 4 gives 5.
                bookmark.ord = dao.getMaxOrderInGroup(bookmark.groupId) + 1
                dao.updateBookmark(bookmark)
                bookmark
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: Bookmark?) {
            if (result != null) {
                fragment.get()?.let { fragment ->
                    val sb = Snackbar.make(fragment.list, R.string.bookmarks_move_success, Snackbar.LENGTH_SHORT)
                    sb.showDelayed()
                    (fragment.list.adapter as BookmarksListAdapter).removeItem(result)
                    fragment.checkEmptyViewVisibility()
                }
            }
        }
    }

    /**
     * Listener for rename bookmark group dialog
     */
    private val bookmarkGroupRenamedListener = object : RenameBookmarkGroupDialog.OnNameChangedListener {
        // The group arrives from the dialog with its new name and is written in the background.
        override fun onNameChanged(group: BookmarkGroup) {
            RenameBookmarkGroupTask(this@BookmarksFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group)
        }
    }

}
