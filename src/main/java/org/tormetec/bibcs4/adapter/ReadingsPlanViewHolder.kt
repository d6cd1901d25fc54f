/*
 * Drives one reading-plan card whose day sequence lives in a ReadingsView, and passes every user
 * action to the owner through Callback. The view's current-day listener keeps the coordinates
 * label and the read button in step, while setEditable swaps the normal buttons (read, more) for
 * accept and cancel during editing. bind copies a ReadingsPlan into the views, and plan rebuilds
 * one from them, so id and order come back as they were last bound. State saved from the sequence
 * view is restored through onRestoreInstanceState, which then re-applies the button layout.
 */
package org.tormetec.bibcs4.adapter

import android.os.Parcelable
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.ReadingsPlan
import org.tormetec.bibcs4.widget.ReadingsView

class ReadingsPlanViewHolder(val itemView: View, private val callback: Callback) {

    /**
     * Implemented by the owner of the list; each action method receives this holder so the owner
     * can read id, plan or locations from it.
     */
    interface Callback {
        fun add(holder: ReadingsPlanViewHolder)
        fun read(holder: ReadingsPlanViewHolder)
        fun accept(holder: ReadingsPlanViewHolder)
        fun cancel(holder: ReadingsPlanViewHolder)
        fun getPosition(holder: ReadingsPlanViewHolder): Int
        fun moveUp(holder: ReadingsPlanViewHolder)
        fun moveDown(holder: ReadingsPlanViewHolder)
        fun delete(holder: ReadingsPlanViewHolder)
        fun rename(holder: ReadingsPlanViewHolder)
        fun countPositions(): Int
    }

    /**
     * Stays -1 until bind is first called.
     */
    var id: Long = -1
        private set
    private var order = 0
    private val title = itemView.findViewById<TextView>(R.id.readings_plan_name)
    private val coords = itemView.findViewById<TextView>(R.id.readings_plan_coords)
    private val sequence = itemView.findViewById<ReadingsView>(R.id.readings_plan_sequence)
    private val read = itemView.findViewById<View>(R.id.readings_plan_read)
    private val more = itemView.findViewById<View>(R.id.readings_plan_more)
    private val accept = itemView.findViewById<View>(R.id.readings_plan_accept)
    private val cancel = itemView.findViewById<View>(R.id.readings_plan_cancel)
    private val popupMenu = PopupMenu(itemView.context, more)
    val isEditable: Boolean
        get() = sequence.isEditable

    init {
        // Called when the shown day changes: an empty sequence clears the label and hides read,
        // otherwise the coordinate text is wrapped in parentheses and read shows only outside edit
        // mode.
        sequence.setOnCurrentDayChangedListener { _, coordStr ->
            if (sequence.sequence.isEmpty()) {
                coords.text = ""
                read.visibility = View.GONE
            } else {
                coords.text = "($coordStr)"
                read.visibility = if (isEditable) View.GONE else View.VISIBLE
            }
        }
        sequence.setOnAddSequenceListener { callback.add(this) }
        read.setOnClickListener { callback.read(this) }
        TooltipCompat.setTooltipText(read, itemView.context.getString(R.string.action_read))

        popupMenu.menuInflater.inflate(R.menu.readings_plan, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                // The rename, remove and move items are handled by the owner, while edit is
                // handled here by switching into edit mode.
                R.id.action_rename -> this@ReadingsPlanViewHolder.callback.rename(this@ReadingsPlanViewHolder)
                R.id.action_edit -> setEditable(true)
                R.id.action_remove -> this@ReadingsPlanViewHolder.callback.delete(this@ReadingsPlanViewHolder)
                R.id.action_move_up -> this@ReadingsPlanViewHolder.callback.moveUp(this@ReadingsPlanViewHolder)
                R.id.action_move_down -> this@ReadingsPlanViewHolder.callback.moveDown(this@ReadingsPlanViewHolder)
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            true
        }
        more.setOnClickListener {
            // Move items are recomputed on each open because the position can change; at position
            // 0 of 3 only move down shows, and at position 2 of 3 only move up, since 2 < 3 - 1 is
            // false.
            val moveUp = popupMenu.menu.findItem(R.id.action_move_up)
            moveUp.isVisible = this@ReadingsPlanViewHolder.callback.getPosition(this@ReadingsPlanViewHolder) > 0
            val moveDown = popupMenu.menu.findItem(R.id.action_move_down)
            moveDown.isVisible = this@ReadingsPlanViewHolder.callback.getPosition(this@ReadingsPlanViewHolder) < this@ReadingsPlanViewHolder.callback.countPositions() - 1
            popupMenu.show()
        }
        accept.setOnClickListener {
            // The callback runs before edit mode is left, so it still sees the sequence view in
            // its editing state.
            this@ReadingsPlanViewHolder.callback.accept(this@ReadingsPlanViewHolder)
            setEditable(false)
        }
        TooltipCompat.setTooltipText(accept, itemView.context.getString(R.string.action_accept))
        cancel.setOnClickListener {
            this@ReadingsPlanViewHolder.callback.cancel(this@ReadingsPlanViewHolder)
            setEditable(false)
        }
        TooltipCompat.setTooltipText(cancel, itemView.context.getString(R.string.action_cancel))
    }

    /**
     * Edit mode shows only accept and cancel; leaving it restores more and shows read only when
     * the sequence has entries.
     */
    private fun setEditable(value: Boolean) {
        sequence.isEditable = value
        if (value) {
            read.visibility = View.GONE
            more.visibility = View.GONE
            accept.visibility = View.VISIBLE
            cancel.visibility = View.VISIBLE
        } else {
            read.visibility = if (sequence.sequence.isEmpty()) View.GONE else View.VISIBLE
            more.visibility = View.VISIBLE
            accept.visibility = View.GONE
            cancel.visibility = View.GONE
        }
    }

    /**
     * Built fresh on each read from the current view contents, with the name taken from the title
     * text.
     */
    val plan: ReadingsPlan
        get() {
            val plan = ReadingsPlan()
            plan.id = id
            plan.ord = order
            plan.name = title.text.toString()
            plan.sequence = sequence.sequence
            plan.currentDay = sequence.currentDay
            return plan
        }
    val nextDay: Int
        get() = sequence.moveToNext()
    val previousDay: Int
        get() = sequence.moveToPrevious()
    val locations: List<Location>
        get() = sequence.locations

    fun bind(plan: ReadingsPlan) {
        id = plan.id
        order = plan.ord
        title.text = plan.name
        sequence.setBookShortNames(plan.bookNames)
        sequence.setSequence(plan.sequence, plan.currentDay)
    }

    fun onSaveInstanceState(): Parcelable {
        return sequence.saveInstanceState()
    }

    fun onRestoreInstanceState(data: Parcelable) {
        sequence.restoreInstanceState(data)
        // Re-applies button visibility to match whatever edit state the sequence view restored.
        setEditable(isEditable)
    }
}
