/*
 * Shows the reading plans as a vertical stack of ReadingsPlanViewHolder views inside a scrolling
 * LinearLayout. The layout's last child is a fixed trailing view that stays below the plans.
 * LoadReadingsTask rebuilds the whole stack from the database. Edits flow in from the holders
 * through viewHolderCallback and from the name and sequence dialogs through listener fields, and
 * each edit is written back by a small AsyncTask on the thread pool that shows a snackbar if it
 * fails. The readings list mirrors the plan views in the same order. Scroll position, holder
 * states and an open delete dialog are saved across recreation, and dialog listeners are
 * reattached by fragment tag.
 */
package org.tormetec.bibcs4.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.adapter.ReadingsPlanViewHolder
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.ReadingsPlan
import org.tormetec.bibcs4.model.ReadingsSequence
import org.tormetec.bibcs4.util.animateAppear
import org.tormetec.bibcs4.util.animateCollapseVertically
import org.tormetec.bibcs4.util.animateDisappear
import org.tormetec.bibcs4.util.animateExpandVerticallyWrap
import org.tormetec.bibcs4.util.animateSwapWithNext
import org.tormetec.bibcs4.util.showDelayed

/**
 * These tags are used both to show the dialogs and to find them again after recreation, so this
 * fragment's listeners can be set on them once more.
 */
private const val TAG_READINGS_PLAN_ADD_DIALOG = "DIALOG_ADD_READINGS_PLAN"
private const val TAG_READINGS_PLAN_RENAME_DIALOG = "DIALOG_RENAME_READINGS_PLAN"
private const val TAG_READINGS_SEQUENCE_ADD_DIALOG = "DIALOG_READINGS_SEQUENCE_ADD"

class ReadingsFragment : Fragment() {

    private var onReadingsSelectedListener: OnReadingsSelectedListener? = null
    private lateinit var scroll: ScrollView
    private lateinit var list: LinearLayout
    private lateinit var progress: MaterialProgressBar
    private lateinit var empty: View
    private lateinit var readAll: View
    /**
     * Holders in the same order as their views at the top of list, so an index here equals the
     * child index in list.
     */
    val readings = ArrayList<ReadingsPlanViewHolder>()
    /**
     * Per-holder states from the saved bundle. They are applied once after the next load, and only
     * when the plan count matches.
     */
    private var savedReadings: Array<Parcelable>? = null
    private var snackbar: Snackbar? = null
    /**
     * Saved scroll value awaiting restore; -1 means nothing is pending.
     */
    private var savedScroll = -1
    /**
     * Id of the plan whose delete confirmation is open, or -1 when none is open. It is saved so
     * the dialog can be shown again after recreation.
     */
    var planDeleteDialogId = -1L

    fun setOnReadingsSelectedListener(listener: OnReadingsSelectedListener) {
        onReadingsSelectedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res = inflater.inflate(R.layout.readings, container, false)
        scroll = res.findViewById(R.id.readings_scroll)
        list = res.findViewById(R.id.readings_list)
        progress = res.findViewById(R.id.readings_progress)
        empty = res.findViewById(R.id.readings_empty)
        readAll = res.findViewById(R.id.readings_read_all)
        readAll.setOnClickListener {
            onReadingsSelectedListener?.let {
                // The name is the readings title followed by today's day.month.year.
                val name = String.format("%1\$s %2\$td.%2\$tm.%2\$tY", getString(R.string.readings_title), Date())
                // In one pass this collects every plan's current locations in list order and
                // advances each plan, saving each on the thread pool. The per-plan lists are then
                // joined into one location set.
                val locations = readings.map { holder ->
                    val plan = holder.plan
                    val dayLocations = holder.locations
                    plan.currentDay = holder.nextDay //Forward reading day automatically
                    UpdateReadingsPlanTask(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plan)
                    dayLocations
                }.flatten()
                it.onReadingsSelected(LocationSet(name, locations, 0, 0f))
            }
        }
        // The entered name is handed to AddReadingsPlanTask through
        // readingsPlanNameEnteredListener.
        res.findViewById<View>(R.id.readings_add).setOnClickListener {
            RenameReadingsPlanDialog.newInstanceAdd().apply {
                setOnNameEnteredListener(readingsPlanNameEnteredListener)
            }.show(fragmentManager!!, TAG_READINGS_PLAN_ADD_DIALOG)
        }
        setHasOptionsMenu(true)
        return res
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.also {
            // Restored values are stored before reload() so LoadReadingsTask can apply them to the
            // rebuilt views.
            savedScroll = it.getInt("scrollRatio", -1)
            savedReadings = it.getParcelableArray("readings")
            planDeleteDialogId = it.getLong("planDeleteDialogId", -1L)
            if (planDeleteDialogId > -1) {
                showPlanDeleteDialog(planDeleteDialogId)
            }
        }
        // Dialogs restored by the fragment manager get this fragment's listeners again, so their
        // results still reach it.
        fragmentManager?.findFragmentByTag(TAG_READINGS_PLAN_ADD_DIALOG)?.let {
            (it as RenameReadingsPlanDialog).setOnNameEnteredListener(readingsPlanNameEnteredListener)
        }
        fragmentManager?.findFragmentByTag(TAG_READINGS_PLAN_RENAME_DIALOG)?.let {
            (it as RenameReadingsPlanDialog).setOnNameChangedListener(readingsPlanNameChangedListener)
        }
        fragmentManager?.findFragmentByTag(TAG_READINGS_SEQUENCE_ADD_DIALOG)?.let {
            (it as AddReadingsSequenceDialog).setOnSequenceAddedListener(readingsSequenceAddedListener)
        }
        reload()
    }

    fun reload() {
        // Each call rebuilds the whole list from the database.
        LoadReadingsTask(this).execute()
    }

    internal fun checkEmptyViewVisibility() {
        // Read All is hidden whenever there are no plans. The empty view is animated only when its
        // visibility actually has to change.
        readAll.visibility = if (readings.isEmpty()) View.GONE else View.VISIBLE
        if (readings.isNotEmpty()) {
            if (empty.visibility != View.GONE) {
                empty.animateDisappear()
            }
        } else {
            if (empty.visibility != View.VISIBLE) {
                empty.animateAppear()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.readings, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        activity?.setTitle(R.string.readings_title)
    }

    /**
     * The next and previous day items report the event as consumed by returning true; any other
     * item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_next -> {
            readings.forEach {
                it.nextDay
            }
            true
        }
        R.id.action_previous -> {
            readings.forEach {
                it.previousDay
            }
            true
        }
        else -> super.onOptionsItemSelected(item)

    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Restored by dividing by the scroll view height
        val ratio = scroll.scrollY * scroll.height
        outState.putInt("scrollRatio", ratio)
        // States are saved in readings order and matched back by index after the next load.
        val plansState = ArrayList<Parcelable>(readings.size)
        readings.forEach {
            plansState += it.onSaveInstanceState()
        }
        outState.putParcelableArray("readings", plansState.toTypedArray())
        outState.putLong("planDeleteDialogId", planDeleteDialogId)
        super.onSaveInstanceState(outState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding drops any snackbar, including the indefinite retry prompt, so it does not stay
        // over another screen.
        if (hidden) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    /**
     * One callback is shared by all holders, and each call receives the holder that triggered it.
     */
    private val viewHolderCallback = object : ReadingsPlanViewHolder.Callback {

        // Opens the plan's current locations under its name and today's date, then advances the
        // plan to its next day and saves it. The advance happens even when no listener is set.
        override fun read(holder: ReadingsPlanViewHolder) {
            val plan = holder.plan
            onReadingsSelectedListener?.also {
                val name = String.format("%1\$s %2\$td.%2\$tm.%2\$tY", plan.name, Date())
                val locations = holder.locations
                it.onReadingsSelected(LocationSet(name, locations, 0, 0f))
            }
            plan.currentDay = holder.nextDay
            UpdateReadingsPlanTask(this@ReadingsFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plan)
        }

        override fun rename(holder: ReadingsPlanViewHolder) {
            val plan = holder.plan
            RenameReadingsPlanDialog.newInstanceRename(plan.id, plan.name).apply {
                setOnNameChangedListener(readingsPlanNameChangedListener)
            }.show(fragmentManager!!, TAG_READINGS_PLAN_RENAME_DIALOG)
        }

        // The holder's index in readings, or -1 when it is absent.
        override fun getPosition(holder: ReadingsPlanViewHolder) = readings.indexOf(holder)

        override fun countPositions() = readings.size

        // Swaps a plan with the one below it by exchanging their ord values, rebinding both,
        // swapping them in readings, animating the views and saving both plans. For example, ords
        // 2 and 5 become 5 and 2. Nothing happens when source is the last holder, because
        // getOrNull returns null.
        private fun swapViewWithNext(source: ReadingsPlanViewHolder) {
            val sourcePosition = readings.indexOf(source)
            val targetPosition = sourcePosition + 1
            readings.getOrNull(sourcePosition + 1)?.also { target ->
                val sourcePlan = source.plan
                val targetPlan = target.plan
                val sourceOrd = sourcePlan.ord
                sourcePlan.ord = targetPlan.ord
                targetPlan.ord = sourceOrd
                source.bind(sourcePlan)
                target.bind(targetPlan)
                readings[sourcePosition] = target
                readings[targetPosition] = source
                list.animateSwapWithNext(source.itemView)
                UpdateReadingsPlanTask(this@ReadingsFragment)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourcePlan)
                UpdateReadingsPlanTask(this@ReadingsFragment)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetPlan)
            }
        }

        // Moving up is expressed as swapping the previous holder with this one.
        override fun moveUp(holder: ReadingsPlanViewHolder) = swapViewWithNext(readings[readings.indexOf(holder) - 1])

        override fun moveDown(holder: ReadingsPlanViewHolder) = swapViewWithNext(holder)

        override fun delete(holder: ReadingsPlanViewHolder) = showPlanDeleteDialog(holder.id)

        // Opens the sequence dialog for this plan; its result arrives in
        // readingsSequenceAddedListener.
        override fun add(holder: ReadingsPlanViewHolder) {
            AddReadingsSequenceDialog.newInstance(holder.id).apply {
                setOnSequenceAddedListener(readingsSequenceAddedListener)
            }.show(fragmentManager!!, TAG_READINGS_SEQUENCE_ADD_DIALOG)
        }

        // Saves the holder's plan as it was edited in place.
        override fun accept(holder: ReadingsPlanViewHolder) {
            UpdateReadingsPlanTask(this@ReadingsFragment)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.plan)
        }

        // Discards in-place edits by reading the plan back from the database and rebinding the
        // holder.
        override fun cancel(holder: ReadingsPlanViewHolder) {
            ReloadReadingsPlanTask(this@ReadingsFragment)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.id)
        }
    }

    /**
     * The id is recorded before the dialog is shown, so onSaveInstanceState can keep it while the
     * dialog is open. On yes, the plan is found by that id, deleted in the background, and dropped
     * from readings at once, while its view is removed only when the collapse animation ends. Any
     * dismissal, including after yes or no, resets the id to -1.
     */
    private fun showPlanDeleteDialog(id: Long) {
        planDeleteDialogId = id
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.readings_plan_delete_message)
                .setPositiveButton(R.string.action_yes) { _, _ ->
                    readings.firstOrNull { it.id == planDeleteDialogId }?.also {
                        DeleteReadingsPlanTask(this@ReadingsFragment)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, it.plan)
                        it.itemView.animateCollapseVertically()
                                .setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationRepeat(animation: Animation?) = Unit

                                    override fun onAnimationEnd(animation: Animation?) {
                                        list.removeView(it.itemView)
                                    }

                                    override fun onAnimationStart(animation: Animation?) = Unit

                                })
                        readings.remove(it)
                        checkEmptyViewVisibility()
                    }
                }
                .setNegativeButton(R.string.action_no, null)
                .setOnDismissListener {
                    planDeleteDialogId = -1L
                }
                .show()
    }

    private val readingsPlanNameEnteredListener = object : RenameReadingsPlanDialog.OnNameEnteredListener {
        // Each entered name creates a new plan through AddReadingsPlanTask.
        override fun onNameEntered(name: String) {
            AddReadingsPlanTask(this@ReadingsFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name)
        }
    }

    private val readingsPlanNameChangedListener = object : RenameReadingsPlanDialog.OnNameChangedListener {
        override fun onNameChanged(id: Long, name: String) {
            // The rename is applied in memory and shown before it is saved; an unknown id is
            // ignored.
            readings.firstOrNull { it.id == id }?.also { holder ->
                val plan = holder.plan
                plan.name = name
                holder.bind(plan)
                UpdateReadingsPlanTask(this@ReadingsFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plan)
            }
        }
    }

    private val readingsSequenceAddedListener = object : AddReadingsSequenceDialog.OnSequenceAddedListener {

        // New book names are merged into the plan's map, with new keys overriding existing ones,
        // and the sequence is appended. The plan is saved at once only when the holder is not in
        // edit mode; otherwise accept() saves it later.
        override fun onSequenceAdded(planId: Long, sequence: ReadingsSequence, bookNames: Map<Int, String>) {
            readings.firstOrNull { it.id == planId }?.also { holder ->
                val plan = holder.plan
                plan.bookNames = plan.bookNames + bookNames
                plan.sequence.add(sequence)
                if (!holder.isEditable) {
                    UpdateReadingsPlanTask(this@ReadingsFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plan)
                }
                holder.bind(plan)
            }
        }
    }

    /**
     * Reads all plans off the main thread and rebuilds the views and readings from the result.
     */
    internal class LoadReadingsTask(fragment: ReadingsFragment)
        : AsyncTask<Void, Void, List<ReadingsPlan>>() {

        private val fragment = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            fragment.get()?.also { frag ->
                frag.snackbar = null
                frag.progress.visibility = View.VISIBLE
            }
        }

        /**
         * For each plan, this builds a map from book ord to short name for the distinct books in
         * its sequence, with one lookup per book. For example, books 1, 1 and 40 need lookups for
         * 1 and 40 only. Any exception yields null, which shows the retry snackbar.
         */
        override fun doInBackground(vararg args: Void): List<ReadingsPlan>? = try {
            val bookDao = BibleDatabase.getInstance(fragment.get()!!.activity!!).bookDao
            val plans = ArrayList<ReadingsPlan>().also { list -> list += BibleDatabase.getInstance(fragment.get()!!.activity!!).readingsDao.getPlans() }
            plans.forEach { plan ->
                plan.sequence.also { list ->
                    plan.bookNames = list
                            .map { it.book }
                            .distinct()
                            .map { it to bookDao.getBookByOrd(it).ruShortName }
                            .toMap()
                }
            }
            plans
        } catch (e: Exception) {
            null
        }

        override fun onPostExecute(output: List<ReadingsPlan>?) {
            super.onPostExecute(output)
            fragment.get()?.also { frag ->
                if (frag.activity == null) {
                    return
                }
                frag.progress.visibility = View.GONE
                frag.readAll.visibility = if (output.isNullOrEmpty()) View.GONE else View.VISIBLE
                frag.readings.clear()
                // Removes every child except the trailing view at the end. For example, 4 children
                // means 3 removals at index 0.
                repeat(frag.list.childCount - 1) {
                    frag.list.removeViewAt(0)
                }

                if (output != null) {
                    // Walking the plans in reverse and inserting each at index 0 leaves them in
                    // database order above the trailing view. Each view expands after a 100 ms
                    // delay.
                    output.reversed().forEach { entry ->
                        val view = frag.layoutInflater.inflate(R.layout.readings_plan, frag.list, false)
                        frag.readings.add(0, ReadingsPlanViewHolder(view, frag.viewHolderCallback).also { it.bind(entry) })
                        frag.list.addView(view, 0)
                        frag.list.invalidate()
                        view.postDelayed({
                            view.animateExpandVerticallyWrap()
                        }, 100)
                    }
                    // Saved holder states apply only when the plan count is unchanged, and they
                    // are discarded either way.
                    if (frag.savedReadings != null) {
                        if (frag.savedReadings!!.size == output.size) {
                            frag.savedReadings?.forEachIndexed { index, parcelable ->
                                frag.readings[index].onRestoreInstanceState(parcelable)
                            }
                        }
                        frag.savedReadings = null
                    }
                    // The scroll is restored only once the view has a height, and until then it
                    // stays pending for a later load.
                    if (frag.savedScroll > -1 && frag.scroll.height > 0) {
                        frag.scroll.scrollTo(0, frag.savedScroll / frag.scroll.height)
                        frag.savedScroll = -1
                    }
                    if (output.isEmpty()) {
                        if (frag.empty.visibility != View.VISIBLE) {
                            frag.empty.animateAppear()
                        }
                    } else {
                        frag.empty.visibility = View.GONE
                    }
                } else {
                    // The retry snackbar stays until dismissed, and it is kept in a field so
                    // hiding the fragment or the next load can drop it.
                    val snackbar = Snackbar.make(frag.list, R.string.readings_error_load, Snackbar.LENGTH_INDEFINITE).apply {
                        setAction(R.string.action_retry) {
                            frag.reload()
                        }
                    }
                    snackbar.showDelayed()
                    frag.snackbar = snackbar
                }
            }
        }
    }

    /**
     * Creates a plan with the entered name and appends it below the existing ones.
     */
    private class AddReadingsPlanTask(fragment: ReadingsFragment)
        : AsyncTask<String, Void, ReadingsPlan>() {

        private val fragment = WeakReference(fragment)

        override fun doInBackground(vararg args: String): ReadingsPlan? = try {
            val dao = BibleDatabase.getInstance(fragment.get()!!.activity!!).readingsDao
            val maxOrd = dao.getMaxPlanOrder()
            val output = ReadingsPlan()
            // Using the highest ord plus 1 places the new plan after all others.
            output.ord = maxOrd + 1
            output.name = args[0]
            val id = dao.insertPlan(output)
            // An id of -1 or lower counts as a failed insert and is turned into the null result.
            if (id > -1) {
                output.id = id
                output
            } else {
                throw Exception()
            }
        } catch (e: Exception) {
            null
        }

        override fun onPostExecute(output: ReadingsPlan?) {
            super.onPostExecute(output)
            fragment.get()?.also { frag ->
                if (output != null) {
                    val view = frag.layoutInflater.inflate(R.layout.readings_plan, frag.list, false)
                    val holder = ReadingsPlanViewHolder(view, frag.viewHolderCallback).apply {
                        bind(output)
                    }
                    frag.readings += holder
                    // The new view goes just before the trailing child, matching its position at
                    // the end of readings.
                    frag.list.addView(view, frag.list.childCount - 1)
                    view.animateExpandVerticallyWrap()
                    // The sequence dialog opens immediately so the new plan can be filled in.
                    frag.viewHolderCallback.add(holder)
                } else {
                    val snackbar = Snackbar.make(frag.list, R.string.readings_plan_add_error, Snackbar.LENGTH_LONG)
                    snackbar.showDelayed()
                }
            }
        }
    }

    /**
     * Writes one plan. Several of these may run at once on the thread pool, and a false result
     * shows an error snackbar.
     */
    private class UpdateReadingsPlanTask(fragment: ReadingsFragment)
        : AsyncTask<ReadingsPlan, Void, Boolean>() {

        private val fragment = WeakReference(fragment)

        override fun doInBackground(vararg args: ReadingsPlan): Boolean = try {
            with(BibleDatabase.getInstance(fragment.get()!!.activity!!).readingsDao) {
                updatePlan(args[0])
            }
            true
        } catch (e: Exception) {
            false
        }

        override fun onPostExecute(output: Boolean) {
            super.onPostExecute(output)
            fragment.get()?.also { frag ->
                if (!output) {
                    Snackbar.make(frag.list, R.string.readings_plan_update_error, Snackbar.LENGTH_LONG).showDelayed()
                }
            }
        }
    }

    /**
     * Reads one plan by id and rebinds its holder. A null result or an id with no holder changes
     * nothing.
     */
    private class ReloadReadingsPlanTask(fragment: ReadingsFragment)
        : AsyncTask<Long, Void, ReadingsPlan?>() {

        private val fragment = WeakReference(fragment)

        override fun doInBackground(vararg args: Long?) = try {
            BibleDatabase.getInstance(fragment.get()!!.activity!!).readingsDao.getPlan(args[0]!!)
        } catch (e: Exception) {
            null
        }

        override fun onPostExecute(output: ReadingsPlan?) {
            super.onPostExecute(output)
            fragment.get()?.also { frag ->
                if (output != null) {
                    frag.readings.firstOrNull { it.id == output.id }?.bind(output)
                }
            }
        }
    }

    /**
     * Deletes one plan. The view and holder are already gone by then, so a failure only shows a
     * snackbar.
     */
    internal class DeleteReadingsPlanTask(fragment: ReadingsFragment)
        : AsyncTask<ReadingsPlan, Void, Boolean>() {

        private val fragment = WeakReference(fragment)

        override fun doInBackground(vararg args: ReadingsPlan): Boolean = try {
            with(BibleDatabase.getInstance(fragment.get()!!.activity!!).readingsDao) {
                deletePlan(args[0])
            }
            true
        } catch (e: Exception) {
            false
        }

        override fun onPostExecute(output: Boolean) {
            super.onPostExecute(output)
            fragment.get()?.also { frag ->
                if (!output) {
                    Snackbar.make(frag.list, R.string.readings_plan_delete_error, Snackbar.LENGTH_LONG).showDelayed()
                }
            }
        }
    }

    /**
     * Receives the location set to open, built either from one plan or from all plans.
     */
    interface OnReadingsSelectedListener {
        fun onReadingsSelected(set: LocationSet)
    }
}
