/*
 * Shows favorites in a RecyclerView, each row with coordinates, text in a changeable typeface and
 * a comment, either cut to one line or fully expanded. Which rows are expanded is kept as a set of
 * list positions; binding, toggling, removal and saved instance state all use this set, and
 * removal renumbers it so it keeps matching the list. Swiping a row left or right removes it and
 * calls itemRemoveListener, and a background, icon and label are drawn behind the row during the
 * swipe. Swiping only works once the caller attaches itemTouchHelper to the RecyclerView.
 */
package org.tormetec.bibcs4.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Favorite

/**
 * Adapter implementation for displaying favorite list in RecyclerViews
 */
class FavoriteListAdapter
/**
 * Constructor
 *
 * @param context            Context
 * @param font               Font used for item text
 * @param itemClickListener  Listener triggered when item is clicked
 * @param itemRemoveListener Listener triggered when item is removed
 */
constructor(
        private val context: Context,
        font: Typeface,
        internal val itemClickListener: (position: Int, favorite: Favorite) -> Unit,
        private val itemRemoveListener: (position: Int, favorite: Favorite) -> Unit
) : RecyclerView.Adapter<FavoriteListAdapter.Holder>() {

    /**
     * Internal list of favs
     */
    internal var items = mutableListOf<Favorite>()

    /**
     * Set containing all expanded item positions
     */
    private val expandedPositions: MutableSet<Int> = mutableSetOf()

    /**
     * Font used for item text
     */
    var font: Typeface = font
        set(value) {
            // Every row is rebound so the new typeface reaches rows that are already on screen.
            field = value
            notifyDataSetChanged()
        }

    /**
     * ItemTouchHelper responsible for swiping logic
     */
    val itemTouchHelper = ItemTouchHelper(RecordsTouchHelper())

    /**
     * Method used for assigning new fav list
     */
    fun updateData(items: List<Favorite>) {
        // expandedPositions is left as it is, so the same row indexes stay expanded for the new
        // list; only clearData resets them.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Clear all fav data from adapter
     */
    fun clearData() {
        items.clear()
        expandedPositions.clear()
        notifyDataSetChanged()
    }

    /**
     * Method used for fav removal with notifying item change
     *
     * @param position Position of item to be removed
     */
    fun removeItem(position: Int) {
        // Positions out of range are ignored, with no error.
        if (position > -1 && position < itemCount) {
            items.removeAt(position)
            // Positions after the removed one shift down by one. For example, with {1, 3, 5}
            // expanded and row 3 removed, 3 is dropped, 5 becomes 4, and the set is {1, 4}.
            expandedPositions.remove(position)
            expandedPositions.filter { it > position }
                    .run {
                        expandedPositions.removeAll(this)
                        expandedPositions.addAll(this.map { it - 1 })
                    }

            // Only one row is reported as removed, so RecyclerView can animate it instead of
            // rebinding everything.
            notifyItemRemoved(position)
        }
    }

    /**
     * Method used for expanding or collapsing selected item and notifying changes
     *
     * @param position Position of element in the list
     */
    internal fun toggleItemExpansion(position: Int) {
        if (expandedPositions.contains(position)) {
            expandedPositions.remove(position)
        } else {
            expandedPositions.add(position)
        }
        // Rebinds just this row, and onBindViewHolder reads the updated set.
        notifyItemChanged(position)
    }

    // Returns the favorite's own id, not its position.
    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.favorite_item, parent, false)

        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.coords.text = item.coords
        holder.text.text = item.text
        holder.text.typeface = font
        holder.comment.text = item.comment

        // Expanded rows show every line and the collapse button, and collapsed rows show one line
        // and the expand button. INVISIBLE keeps the hidden button's space, so the row layout does
        // not shift when it toggles.
        if (expandedPositions.contains(position)) {
            holder.text.maxLines = Integer.MAX_VALUE
            holder.comment.maxLines = Integer.MAX_VALUE
            holder.expand.visibility = View.INVISIBLE
            holder.collapse.visibility = View.VISIBLE
        } else {
            holder.text.maxLines = 1
            holder.comment.maxLines = 1
            holder.expand.visibility = View.VISIBLE
            holder.collapse.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns instance state data for saving fragments
     */
    fun onSaveInstanceState(): Parcelable = InstanceState(this)

    /**
     * Method used for restoring instance state data for saving fragments
     */
    fun onRestoreInstanceState(data: Parcelable?) {
        // Null or any other Parcelable type leaves the current expansion state untouched.
        if (data is InstanceState) {
            expandedPositions.clear()
            data.expandedItems.forEach { expandedPositions.add(it) }
        }
    }

    /**
     * ViewHolder implementation for items displayed by the adapter
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coords: TextView = itemView.findViewById(R.id.favorite_coords)
        val text: TextView = itemView.findViewById(R.id.favorite_text)
        val comment: TextView = itemView.findViewById(R.id.favorite_comment)
        val expand: View = itemView.findViewById(R.id.favorite_expand)
        val collapse: View = itemView.findViewById(R.id.favorite_collapse)

        init {
            // adapterPosition is NO_POSITION while the holder is being removed or the data is
            // awaiting layout, so clicks in that state are dropped.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) itemClickListener(adapterPosition, items[adapterPosition]) }
            expand.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) toggleItemExpansion(adapterPosition) }
            collapse.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) toggleItemExpansion(adapterPosition) }
        }
    }

    /**
     * ItemTouchHelper callback implementation for handling swiping
     */
    private inner class RecordsTouchHelper : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        private val swipeIcon: Drawable
        private val swipeText: String
        private val textPaint: TextPaint
        private val swipeBackground: ColorDrawable

        init {
            // The theme colorAccent fills the revealed area and colorOnPrimary colors the label.
            // Text size is 14sp turned into pixels through scaledDensity.
            swipeIcon = AppCompatResources.getDrawable(context, R.drawable.ic_discard)!!
            swipeText = context.getString(R.string.action_remove).toUpperCase()
            swipeBackground = TypedValue().apply { context.theme.resolveAttribute(R.attr.colorAccent, this, true) }.let { ColorDrawable(it.data) }
            textPaint = TextPaint().apply {
                color = TypedValue().apply { context.theme.resolveAttribute(R.attr.colorOnPrimary, this, true) }.data
                textSize = 14f * context.resources.displayMetrics.scaledDensity
                isAntiAlias = true
            }
        }

        override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
            // With five times the default escape velocity, a fling needs much more speed before it
            // counts as a swipe.
            return defaultValue * 5
        }

        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
            // The row must travel three quarters of its width before a released swipe removes it.
            return 0.75f
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return true
        }

        override fun isLongPressDragEnabled(): Boolean {
            // Drag directions are declared in the constructor, but long-press drag is off, so only
            // swipes act on rows here.
            return false
        }

        override fun onMove(list: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.adapterPosition

            if (position > -1 && position < itemCount) {
                // The favorite is read before removeItem, so the listener gets the removed
                // favorite and its former position.
                val item = items[position]
                removeItem(position)
                itemRemoveListener(position, item)
            }
        }

        /**
         * Internal method for drawing item views when swiping
         */
        override fun onChildDraw(c: Canvas,
                                 recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                 actionState: Int,
                                 isCurrentlyActive: Boolean) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            val itemView = viewHolder.itemView
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // The icon's intrinsic height also serves as the gap between the row edge and the
                // icon. For a 24px icon the gap is 24px.
                val iconMargin = swipeIcon.intrinsicHeight
                val iconTop = itemView.top + (itemView.height - swipeIcon.intrinsicHeight) / 2
                val iconBottom = iconTop + swipeIcon.intrinsicHeight
                // Baseline that centers the text vertically, since ascent is negative. For a
                // height of 100, ascent -13 and descent 3, it is (100 - 3 + 13) / 2 = 55 below the
                // top.
                val textVertical = itemView.top + (itemView.height - textPaint.descent() - textPaint.ascent()) / 2

                val textHorizontal: Int
                when {
                    // Swiping right fills the background from the left edge to the drag distance
                    // and puts the icon at the left, with text left-aligned after it. With left 0
                    // and a 24px icon, the icon spans 24 to 48 and the text starts at 24 + 24 + 12
                    // = 60.
                    dX > 0 -> {
                        swipeIcon.setBounds(itemView.left + iconMargin, iconTop, itemView.left + iconMargin + swipeIcon.intrinsicWidth, iconBottom)
                        swipeBackground.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                        textHorizontal = itemView.left + iconMargin + swipeIcon.intrinsicWidth + iconMargin / 2
                        textPaint.textAlign = Paint.Align.LEFT
                    }
                    // Swiping left mirrors this from the right edge, and the text is right-aligned
                    // so it ends half a margin before the icon.
                    dX < 0 -> {
                        swipeIcon.setBounds(itemView.right - iconMargin - swipeIcon.intrinsicWidth, iconTop, itemView.right - iconMargin, iconBottom)
                        swipeBackground.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                        textHorizontal = itemView.right - iconMargin - swipeIcon.intrinsicWidth - iconMargin / 2
                        textPaint.textAlign = Paint.Align.RIGHT
                    }
                    else -> {
                        // With no horizontal offset there is nothing to reveal: the bounds are
                        // empty and the text x is pushed far off the canvas.
                        swipeIcon.setBounds(0, 0, 0, 0)
                        swipeBackground.setBounds(0, 0, 0, 0)
                        textHorizontal = Int.MAX_VALUE
                    }
                }
                // Clipping to the revealed background keeps the icon and label hidden until the
                // row has moved far enough to uncover them.
                c.clipRect(swipeBackground.bounds)
                swipeBackground.draw(c)
                swipeIcon.draw(c)
                c.drawText(swipeText, textHorizontal.toFloat(), textVertical, textPaint)
                c.restore()
              }
        }

        /**
         * Resets item elevation after swiping
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val view = viewHolder.itemView
            // Elevation is reset to zero once the swipe or its cancel animation ends, so the row
            // sits flat again.
            ViewCompat.setElevation(view, 0f)
        }
    }

    /**
     * Class used to store and restore instance state data during fragment save/recreate events
     */
    private class InstanceState : Parcelable {

        /**
         * Holds only the expanded row positions, not the favorites. Restored positions therefore
         * apply to whatever list is loaded afterwards.
         */
        val expandedItems: IntArray

        constructor(adapter: FavoriteListAdapter) : super() {
            this.expandedItems = adapter.expandedPositions.toIntArray()
        }

        constructor(parcel: Parcel) : super() {
            // A missing array gives an empty state instead of null.
            expandedItems = parcel.createIntArray() ?: IntArray(0)
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            // Written in the same single-array order that the Parcel constructor reads back.
            dest?.writeIntArray(expandedItems)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<InstanceState> {
            override fun createFromParcel(parcel: Parcel): InstanceState {
                return InstanceState(parcel)
            }

            override fun newArray(size: Int): Array<InstanceState?> {
                return arrayOfNulls(size)
            }

        }
    }

}
