/*
 * Shows the saved favorites in a list that is loaded from the database off the main thread, with a
 * progress bar while loading, an animated empty view when there are none, and a retry snackbar
 * when loading fails. A favorite-added local broadcast reloads the list, taps go to the registered
 * listener, and the adapter's delete callback starts a delete task. A menu action asks for
 * confirmation before clearing everything. Scroll position, adapter state and whether the dialog
 * is open are saved in the bundle and restored after recreation. Each task holds the fragment
 * weakly and, after a write, sends a local broadcast.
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

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.lang.ref.WeakReference

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.FavoriteListAdapter
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.util.LocalBroadcasts
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.animateAppear
import org.tormetec.bibcs4.util.animateDisappear
import org.tormetec.bibcs4.util.showDelayed

class FavoriteFragment : Fragment() {

    //UI
    private lateinit var list: RecyclerView
    private lateinit var progress: MaterialProgressBar
    private lateinit var empty: View

    //Other
    private var onFavoriteSelectedListener: OnFavoriteSelectedListener? = null
    /**
     * Layout manager state read from the bundle, kept until the first successful load applies it
     * to the filled list, then set to null so later reloads keep the current scroll.
     */
    private var lastPosition: Parcelable? = null
    /**
     * Set true when the confirmation is shown and false on any dismissal, so the saved value tells
     * whether to show it again after recreation.
     */
    private var favoriteDiscardDialogVisible = false
    private var favoriteDiscardDialog: AlertDialog? = null
    /**
     * Kept so hiding the fragment can dismiss it; each load starts by dropping the reference.
     */
    private var snackbar: Snackbar? = null

    //Listeners
    private lateinit var favoriteAddedReceiver: BroadcastReceiver

    /**
     * Interface to be informed of this Fragment's events
     */
    interface OnFavoriteSelectedListener {
        /**
         * Some favorite is selected from the list
         * @param favorite Selected item
         */
        fun onFavoriteSelected(favorite: Favorite)
    }

    /**
     * Registers listener to be informed of favorite selection
     * @param listener Listener to be registered
     */
    fun setOnFavoriteSelectedListener(listener: OnFavoriteSelectedListener) {
        // Only one listener is kept, so a later call replaces the earlier one; with none set, taps
        // do nothing.
        onFavoriteSelectedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val context = inflater.context
        //Listener
        favoriteAddedReceiver = LocalBroadcasts.registerFavoriteAddedReceiver(context) { this.reload() }
        //UI
        val layout: View = inflater.inflate(R.layout.favorite, container, false)
        list = layout.findViewById(R.id.favorite_list)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.addItemDecoration(DividerItemDecoration(inflater.context, DividerItemDecoration.VERTICAL))
        list.itemAnimator = DefaultItemAnimator()

        // The adapter gets the current font; the click callback forwards the item to the listener,
        // and the delete callback starts a DeleteFavoriteTask for that single item.
        val adapter = FavoriteListAdapter(inflater.context, OptionsManager.currentCsFont(inflater.context),
                { _, favorite -> //onClickListener
                    onFavoriteSelectedListener?.onFavoriteSelected(favorite)
                },
                { _, favorite -> //deleteListener
                    DeleteFavoriteTask(this).execute(favorite)
                })
        // The touch helper comes from the adapter and must be attached to this list before it can
        // receive gestures.
        val itemTouchHelper = adapter.itemTouchHelper
        itemTouchHelper.attachToRecyclerView(list)
        list.adapter = adapter

        progress = layout.findViewById(R.id.favorite_progress)
        empty = layout.findViewById(R.id.favorite_empty)
        // Without this, onCreateOptionsMenu is not called and the discard action never appears.
        setHasOptionsMenu(true)
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //Restore instance state
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getParcelable("list")
            // Applied now, but also kept in lastPosition because the list is still empty until the
            // load finishes and is reapplied there.
            list.layoutManager?.onRestoreInstanceState(lastPosition)
            val adapter: FavoriteListAdapter = list.adapter as FavoriteListAdapter
            adapter.onRestoreInstanceState(savedInstanceState.getParcelable("adapter"))
            favoriteDiscardDialogVisible = savedInstanceState.getBoolean("favoriteDiscardDialogVisible", false)
            // Reopens the confirmation that was showing when the state was saved.
            if (favoriteDiscardDialogVisible) {
                showFavoriteDiscardDialog()
            }
        }
        //Load data
        reload()
    }

    override fun onDestroyView() {
        // Pairs the receiver registration made in onCreateView, so a new view does not add a
        // second receiver.
        super.onDestroyView()
        // The confirmation belongs to this view's window; a saved state opens it again.
        favoriteDiscardDialog?.dismiss()
        //Listener
        LocalBroadcasts.unregisterReceiver(layoutInflater.context, favoriteAddedReceiver)
    }

    /**
     * Initiate data reload
     */
    fun reload() {
        // Each call starts a new task; with AsyncTask's default serial executor, loads run one
        // after another.
        LoadFavoriteTask(this).execute()
    }

    /**
     * Notify that current font has changed
     */
    fun notifyFontChanged() {
        // Does nothing before attachment; if the view is not built yet, the adapter created later
        // reads the current font anyway.
        val activity = activity ?: return
        if (this::list.isInitialized) {
            val adapter: FavoriteListAdapter = list.adapter as FavoriteListAdapter
            adapter.font = OptionsManager.currentCsFont(activity)
        }
    }

    /**
     * Used after a single deletion; comparing visibility first avoids replaying an animation that
     * already ran.
     */
    private fun checkEmptyViewVisibility() {
        val adapter: FavoriteListAdapter = list.adapter as FavoriteListAdapter
        if (adapter.itemCount > 0) {
            if (empty.visibility != View.GONE) {
                empty.animateDisappear()
            }
        } else {
            if (empty.visibility != View.VISIBLE) {
                empty.animateAppear()
            }
        }
    }

    /**
     * Show "discard all favorites" confirmation dialog
     */
    private fun showFavoriteDiscardDialog() {
        favoriteDiscardDialogVisible = true
        // Requires the fragment to be attached, which holds for its callers: the menu action and
        // restoring state.
        favoriteDiscardDialog = AlertDialog.Builder(activity!!)
                .setMessage(R.string.favorite_clear_message)
                .setPositiveButton(R.string.action_yes) { _, _ ->
                    ClearFavoritesTask(this@FavoriteFragment).execute()
                }
                .setNegativeButton(R.string.action_no, null)
                .setOnDismissListener { favoriteDiscardDialogVisible = false }
                .show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.favorite, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Reapplied each time the menu is prepared, so the title is set again whenever this
        // fragment's menu is shown.
        activity?.setTitle(R.string.favorite_title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_discard -> {
                val adapter = list.adapter
                // With no items the action is still consumed, but no dialog is shown.
                if ((adapter?.itemCount ?: 0) > 0) {
                    showFavoriteDiscardDialog()
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onActivityCreated.
        outState.putParcelable("list", list.layoutManager?.onSaveInstanceState())
        val adapter: FavoriteListAdapter = list.adapter as FavoriteListAdapter
        outState.putParcelable("adapter", adapter.onSaveInstanceState())
        outState.putBoolean("favoriteDiscardDialogVisible", favoriteDiscardDialogVisible)
        super.onSaveInstanceState(outState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only hiding dismisses the snackbar; showing the fragment again does not reload.
        if (hidden) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    /**
     * Task to load Favorites from database
     */
    class LoadFavoriteTask(fragment: FavoriteFragment) : AsyncTask<Void, Void, List<Favorite>?>() {

        //Weak reference to fragment
        private val fragment: WeakReference<FavoriteFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            fragment.get()?.apply {
                // Drops the reference so a snackbar from an earlier failed load is no longer
                // tracked.
                snackbar = null
                progress.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg params: Void): List<Favorite>? {
            return try {
                // Any failure, including a fragment that has been collected or detached, yields
                // null, which onPostExecute treats as a load error.
                BibleDatabase.getInstance(fragment.get()!!.activity!!).favoriteDao.getFavorites()
            } catch (ignored: Exception) {
                null
            }
        }

        override fun onPostExecute(result: List<Favorite>?) {
            super.onPostExecute(result)
            fragment.get()?.apply {
                progress.visibility = View.GONE
                if (result != null) {
                    val adapter: FavoriteListAdapter = list.adapter as FavoriteListAdapter
                    adapter.updateData(result)
                    list.scheduleLayoutAnimation()
                    // The saved scroll is applied only after data exists; clearing it afterwards
                    // means a reload from a broadcast leaves the position alone.
                    list.layoutManager?.onRestoreInstanceState(lastPosition)
                    lastPosition = null
                    // An empty result fades the empty view in only if it is not already visible; a
                    // non-empty result hides it at once without animation.
                    if (result.isEmpty()) {
                        if (empty.visibility != View.VISIBLE) {
                            empty.animateAppear()
                        }
                    } else {
                        empty.visibility = View.GONE
                    }
                } else {
                    // Indefinite, so it stays until the user retries or the fragment is hidden;
                    // retry reloads, which also clears this reference.
                    snackbar = Snackbar
                            .make(list, R.string.favorite_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.action_retry) { reload() }
                    snackbar!!.showDelayed()
                }
            }
        }
    }

    /**
     * Task to clear all Favorites from database
     */
    private class ClearFavoritesTask(fragment: FavoriteFragment) : AsyncTask<Void, Void, Void>() {
        //Weak reference to fragment
        private val fragment: WeakReference<FavoriteFragment> = WeakReference(fragment)

        /**
         * Skips the delete without error if the fragment or its activity is gone.
         */
        override fun doInBackground(vararg params: Void): Void? {
            fragment.get()?.apply {
                activity?.apply {
                    BibleDatabase.getInstance(this).favoriteDao.deleteFavorites()
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            fragment.get()?.apply {
                val adapter: FavoriteListAdapter = list.adapter as FavoriteListAdapter
                // The adapter is emptied locally instead of reloading, then other screens are told
                // through the cleared broadcast.
                adapter.clearData()
                empty.animateAppear()
                activity?.also { LocalBroadcasts.notifyFavoritesCleared(it) }
            }
        }
    }

    /**
     * Task to delete Favorite from database
     */
    private class DeleteFavoriteTask(fragment: FavoriteFragment) : AsyncTask<Favorite, Void, Long>() {
        //Weak reference to fragment
        private val fragment: WeakReference<FavoriteFragment> = WeakReference(fragment)

        /**
         * Returns the id of the first favorite, or -1 if deletion throws; callers pass exactly one
         * item.
         */
        override fun doInBackground(vararg params: Favorite): Long {
            return try {
                fragment.get()?.apply {
                    activity?.apply {
                        BibleDatabase.getInstance(this).favoriteDao.deleteFavorites(*params)
                    }
                }
                params[0].id
            } catch (ignored: Exception) {
                -1
            }
        }

        override fun onPostExecute(result: Long) {
            // -1 marks failure, so the empty view check and the removed broadcast with the deleted
            // id happen only after a successful delete.
            if (result > -1) {
                fragment.get()?.apply {
                    checkEmptyViewVisibility()
                    activity?.also { LocalBroadcasts.notifyFavoriteRemoved(it, result) }
                }
            }
        }
    }
}
