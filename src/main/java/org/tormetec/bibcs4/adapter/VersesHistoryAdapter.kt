/*
 * Shows saved History records in a RecyclerView, newest first, and lets the user tap a row or
 * swipe it away. updateData, addUniqueItem and clearData all edit one items list and then send a
 * matching notify call. Taps and swipes report back through the two callbacks passed to the
 * constructor. The nested touch callback removes a swiped row from the list before it calls the
 * remove listener. While a row is being swiped, it paints a colored strip, an icon and a label
 * under it. Swiping works only once the host attaches itemTouchHelper to its RecyclerView.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.History

/**
 * Receives the adapter position and the History entry found at that position when the event
 * happened.
 */
typealias VersesHistoryItemClickCallback = (index: Int, record: History) -> Unit


/**
 * [RecyclerView.Adapter] controlling list of saved verses history records
 */
class VersesHistoryAdapter(private val context: Context,
                           private val itemClickListener: VersesHistoryItemClickCallback,
                           private val itemRemoveListener: VersesHistoryItemClickCallback
) : RecyclerView.Adapter<VersesHistoryAdapter.Holder>() {

    /**
     * Rows are shown in list order, so index 0 is the top row; every change below is followed by a
     * notify call that keeps the RecyclerView in step.
     */
    private var items = mutableListOf<History>()

    val itemTouchHelper = ItemTouchHelper(RecordsTouchHelper())

    /**
     * Replaces the whole list by copying the caller's elements in, so later changes to the
     * caller's list are not seen here; every row is then rebound.
     */
    fun updateData(items: List<History>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Puts item on top after dropping the first older entry with an equal record string; ids are
     * not compared. Example: [A, B, C] plus a new B gives a removal at 1, so [A, C], then an
     * insert, so [B, A, C].
     */
    fun addUniqueItem(item: History) {
        val duplicate = this.items.indexOfFirst { it.record == item.record }.takeIf { it > -1 }
        duplicate?.also { this.removeItem(it) }
        this.items.add(0, item)
        notifyItemInserted(0)
    }

    fun clearData() {
        this.items.clear()
        this.notifyDataSetChanged()
    }

    /**
     * Out-of-range indexes, including -1 from a failed search or a stale position, are ignored
     * instead of throwing.
     */
    private fun removeItem(index: Int) {
        if (index > -1 && index < itemCount) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Uses the record's own id; RecyclerView uses this only when stable ids are turned on.
     */
    override fun getItemId(index: Int): Long = items[index].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.verses_history_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, index: Int) {
        holder.text.text = items[index].record
    }

    /**
     * Inner class, so the click handler reads the adapter's current list. The position is read at
     * click time, and NO_POSITION, such as while a removal is pending, skips the callback.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener.invoke(adapterPosition, items[adapterPosition])
            }
        }
    }

    /**
     * Declares up/down drag and left/right swipe directions, but drags never start from a long
     * press because isLongPressDragEnabled returns false.
     */
    private inner class RecordsTouchHelper : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
    ) {

        private val textPaint : TextPaint
        private val swipeIcon: Drawable
        private val swipeText: String
        private val swipeBackground : ColorDrawable

        /**
         * Text and icon take colorOnPrimary from the theme and the strip takes colorAccent. The
         * text is 14 scaled pixels, so it follows the font scale. A missing icon drawable throws
         * here.
         */
        init {
            textPaint = TextPaint().apply {
                color = TypedValue().also { context.theme.resolveAttribute(R.attr.colorOnPrimary, it, true) }.data
                textSize = context.resources.displayMetrics.scaledDensity * 14
                isAntiAlias = true
            }
            swipeIcon = AppCompatResources.getDrawable(context, R.drawable.ic_discard)!!
                .apply { DrawableCompat.setTint(this, textPaint.color) }
            swipeText = context.getString(R.string.action_remove).uppercase(Locale.getDefault())
            swipeBackground = ColorDrawable(TypedValue().also { context.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data)
        }

        override fun isLongPressDragEnabled(): Boolean = false
        override fun isItemViewSwipeEnabled(): Boolean = true
        /**
         * A swipe counts only past 75% of the row width, or with a fling faster than five times
         * the default escape velocity.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.75f
        override fun getSwipeEscapeVelocity(defaultValue: Float): Float = defaultValue * 5
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = true

        /**
         * Removes the row first and then calls the listener with its old position and record, so
         * the listener already sees a list without it.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val index = viewHolder.adapterPosition
            if (index > -1 && index < itemCount) {
                val record = items[index]
                removeItem(index)
                itemRemoveListener.invoke(index, record)
            }
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            val itemView = viewHolder.itemView
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // The margin equals the vertical gap around the icon, so the icon sits as far from
                // the side edge as from the top. Example: a 100 px row and a 24 px icon give a
                // margin of 38 and an icon top at itemView.top + 38.
                val iconMargin = (itemView.height - swipeIcon.intrinsicHeight) / 2
                val iconTop = itemView.top + (itemView.height - swipeIcon.intrinsicHeight) / 2
                val iconBottom = iconTop + swipeIcon.intrinsicHeight
                // Ascent is negative, so subtracting both descent and ascent centers the text box
                // vertically in the row.
                val textY = itemView.top + (itemView.height - textPaint.descent() - textPaint.ascent()) / 2
                val (textX: Int, bgBounds: Rect) = when {
                    dX > 0 -> { // right swipe
                        val iconLeft = itemView.left + iconMargin
                        val iconRight = itemView.left + iconMargin + swipeIcon.intrinsicWidth
                        swipeIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                        textPaint.textAlign = Paint.Align.LEFT
                        // The label starts half a margin right of the icon, and the strip runs
                        // from the left edge to the current offset dX.
                        Pair(iconRight + iconMargin / 2, Rect(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom))
                    }
                    dX < 0 -> { // left swipe
                        val iconLeft = itemView.right - iconMargin - swipeIcon.intrinsicWidth
                        val iconRight = itemView.right - iconMargin
                        swipeIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                        textPaint.textAlign = Paint.Align.RIGHT
                        // Mirror of the right swipe: the label ends half a margin left of the icon
                        // and the strip covers the last |dX| pixels.
                        Pair(iconLeft - iconMargin / 2, Rect(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom))
                    }
                    else -> { // view is unSwiped
                        swipeIcon.setBounds(0, 0, 0, 0)
                        // With no offset, an empty rect clips all drawing and the label x is
                        // pushed far off to the right.
                        Pair(Int.MAX_VALUE, Rect(0, 0, 0, 0))
                    }
                }
                with(c) {
                    clipRect(bgBounds)
                    swipeBackground.bounds = bgBounds
                    swipeBackground.draw(c)
                    swipeIcon.draw(c)
                    drawText(swipeText, textX.toFloat(), textY, textPaint)
                    restore()
                }
            }
        }

        /**
         * Puts the row's elevation back to zero once the gesture ends.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            ViewCompat.setElevation(viewHolder.itemView, 0f)
        }
    }
}
