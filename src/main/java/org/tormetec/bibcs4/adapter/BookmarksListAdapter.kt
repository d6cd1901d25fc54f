/*
 * Feeds a RecyclerView with bookmark rows and lets a row be removed by swiping it. The adapter
 * keeps its own list: updateData clears and refills it and redraws every row, while removeItem
 * drops a single row with a removal notification. Each Holder passes row clicks and move-button
 * clicks to the listeners, together with the row's current position and bookmark. The nested touch
 * callback, reached through itemTouchHelper, removes a swiped row, tells itemRemoveListener, and
 * paints a coloured strip, an icon and a label in the space the row leaves while it slides.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Bookmark

/**
 * Adapter for the list of bookmarks
 */
class BookmarksListAdapter(
    private val context: Context,
    internal val itemClickListener: (position: Int, item: Bookmark) -> Unit,
    internal val itemMoveListener: (position: Int, item: Bookmark) -> Unit,
    private val itemRemoveListener: (position: Int, item: Bookmark) -> Unit
) : RecyclerView.Adapter<BookmarksListAdapter.Holder>() {

    /**
     * Refilled in place by updateData rather than replaced, so the caller's list is never kept or
     * changed by the adapter.
     */
    internal var items: MutableList<Bookmark> = ArrayList()
    /**
     * Chosen by updateData and applied to every row on binding.
     */
    private var moveVisible: Boolean = false
    private val actionMove: String = context.getString(R.string.action_move)

    /**
     * Swipes have no effect until the caller attaches this helper to the RecyclerView.
     */
    val itemTouchHelper = ItemTouchHelper(RecordsTouchHelper())

    /**
     * Show [items] in the list
     */
    fun updateData(items: List<Bookmark>, moveVisible: Boolean) {
        this.items.clear()
        this.items.addAll(items)
        this.moveVisible = moveVisible
        // The new list may differ in any way, so every row is rebound instead of sending
        // item-level changes.
        notifyDataSetChanged()
    }

    /**
     * Remove all data from the adapter
     */
    fun clearData() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Remove concrete [bookmark] from the data set
     */
    fun removeItem(bookmark: Bookmark) {
        // Bookmarks are matched by id, not by equality; if none matches, indexOfFirst gives -1 and
        // the range check below turns the call into a no-op.
        removeItem(items.indexOfFirst { it.id == bookmark.id })
    }

    /**
     * Remove record on given [position]
     */
    fun removeItem(position: Int) {
        // Out-of-range positions, -1 included, are ignored, so removing a missing bookmark is
        // harmless.
        if (position > -1 && position < itemCount) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // INVISIBLE rather than GONE keeps the handle's space, so row layout stays the same
        // whether moving is offered or not.
        holder.move.visibility = if(moveVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.bookmarks_item, parent, false)
        return Holder(view)
    }

    /**
     * View Holder for bookmarks
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.bookmarks_item_name)
        val move: View = itemView.findViewById(R.id.bookmarks_item_move)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or the data is
                // pending a layout; the check stops a click in that moment from indexing items
                // with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener(adapterPosition, items[adapterPosition])
            }
            TooltipCompat.setTooltipText(move, actionMove)
            move.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) itemMoveListener(adapterPosition, items[adapterPosition])
            }
        }
    }

    /**
     * Drag directions are UP and DOWN and the only swipe direction is LEFT; onMove accepts any
     * target without reordering items.
     */
    private inner class RecordsTouchHelper : ItemTouchHelper.SimpleCallback((
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
            ), ItemTouchHelper.LEFT) {

        /**
         * The !! throws at construction if the drawable cannot be loaded.
         */
        private val swipeIcon: Drawable = AppCompatResources.getDrawable(context, R.drawable.ic_discard)!!
        private val swipeText: String = context.getString(R.string.action_remove).toUpperCase()
        private val swipeBackground: ColorDrawable
        private val textPaint: TextPaint


        init {
            val typedValue = TypedValue()

            // The same TypedValue is reused for both attributes, so the accent colour is taken
            // into swipeBackground before the second lookup overwrites data.
            context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
            swipeBackground = ColorDrawable(typedValue.data)

            val paint = TextPaint()
            context.theme.resolveAttribute(R.attr.colorOnPrimary, typedValue, true)
            paint.color = typedValue.data
            // Converts 14 sp to pixels; with a scaledDensity of 2.0 the text is 28 px.
            paint.textSize = 14 * context.resources.displayMetrics.scaledDensity
            paint.isAntiAlias = true

            textPaint = paint
        }

        override fun onMove(list: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = true

        override fun isLongPressDragEnabled() = false

        override fun isItemViewSwipeEnabled() = true

        /**
         * A row must travel 75% of its width before the swipe counts.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 0.75f

        /**
         * A fling must be five times the default escape velocity to dismiss a row that has not
         * passed the threshold.
         */
        override fun getSwipeEscapeVelocity(defaultValue: Float) = 5 * defaultValue

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The position and bookmark are read before removal, because removeItem shifts the
            // list; the listener then gets the removed bookmark and its former index.
            val position = viewHolder.adapterPosition
            if (position > -1 && position < itemCount) {
                val item = items[position]
                removeItem(position)
                itemRemoveListener(position, item)
            }
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // The base class moves the row by dX; the strip behind it is drawn after that.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            val itemView = viewHolder.itemView
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                // The gap from the row's edge to the icon equals the icon's height, e.g. 24 px for
                // a 24 px icon.
                val margin = swipeIcon.intrinsicHeight

                val iconTop = itemView.top + (itemView.height - swipeIcon.intrinsicHeight) / 2
                val iconBottom = iconTop + swipeIcon.intrinsicHeight

                // ascent is negative and descent positive, so this baseline centres the glyphs:
                // height 100, ascent -13 and descent 3 give (100 + 10) / 2 = 55, putting the
                // text's middle near top + 50.
                val textY = itemView.top +
                        (itemView.height - (textPaint.descent() + textPaint.ascent())) / 2

                val startText: Int


                when {
                    dX > 0 -> {
                        //Swipe to right
                        swipeIcon.setBounds(
                            itemView.left + margin,
                            iconTop,
                            itemView.left + margin + swipeIcon.intrinsicWidth,
                            iconBottom
                        )
                        swipeBackground.setBounds(
                            itemView.left,
                            itemView.top,
                            itemView.left + dX.toInt(),
                            itemView.bottom
                        )
                        // The text starts half a margin beyond the icon, left-aligned.
                        startText = itemView.left + margin + swipeIcon.intrinsicWidth + margin / 2
                        textPaint.textAlign = Paint.Align.LEFT
                    }
                    dX < 0 -> {
                        //Swipe to left
                        swipeIcon.setBounds(
                            itemView.right - margin - swipeIcon.intrinsicWidth,
                            iconTop,
                            itemView.right - margin,
                            iconBottom
                        )
                        swipeBackground.setBounds(
                            itemView.right + dX.toInt(),
                            itemView.top,
                            itemView.right,
                            itemView.bottom
                        )
                        // Mirror of the right-swipe case: the text ends half a margin before the
                        // icon and is right-aligned.
                        startText = itemView.right - margin - swipeIcon.intrinsicWidth - margin / 2
                        textPaint.textAlign = Paint.Align.RIGHT
                    }
                    else -> {
                        swipeIcon.setBounds(0, 0, 0, 0)
                        swipeBackground.setBounds(0, 0, 0, 0)
                        // With no offset the bounds are empty and the text x lies far off screen,
                        // so nothing shows.
                        startText = Integer.MAX_VALUE
                    }
                }

                // Clipping to the revealed strip means the icon and label appear only as far as
                // the row has slid away.
                c.clipRect(swipeBackground.bounds)
                swipeBackground.draw(c)
                swipeIcon.draw(c)
                c.drawText(swipeText, startText.toFloat(), textY, textPaint)
                c.restore()
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Sets the row's elevation back to 0 once the drag or swipe ends.
            ViewCompat.setElevation(viewHolder.itemView, 0f)
        }
    }

}
