/*
 * Shows a readings plan as a horizontally scrolling row of day columns, one block per chapter, and
 * in edit mode lets the user reshape it. Touches pass from onTouchEvent to the gesture detector,
 * which moves scrollOffsetX directly or through the OverScroller; fixScrollOffset snaps it to
 * whole days and reports the centered day. Edits change entry indices in sequence or remove
 * entries, then redistribute regroups sequence into distribution, which measuring, hit testing and
 * drawing all read. onDraw paints the chart and then the buttons, draw overlays edge glows, and
 * InstanceState carries the state through a Parcel.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import android.widget.OverScroller
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.ReadingsSequence

/**
 * Block rows reserved per day column in edit mode; the isEditable setter copies it into maxCPD,
 * which onMeasure multiplies by blockHeight.
 */
private const val MAX_CPD_DEFAULT = 3

/**
 * Widget displaying and allowing editing of readings plan chart
 */
class ReadingsView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val dpi = resources.displayMetrics.densityDpi

    /**
     * Sizes are dp values scaled to pixels by densityDpi / 160 with integer division; at 480 dpi a
     * block is 40 * 480 / 160 = 120 px square.
     */
    private val blockWidth = 40 * dpi / 160
    private val blockHeight = 40 * dpi / 160
    private val iconSize = 24 * dpi / 160
    private val paddingRegularTop = 14 * dpi / 160 //Height of top toolbar
    private val paddingRegularBottom = 14 * dpi / 160 //Height of bottom toolbar
    private val paddingIconAdd = 8 * dpi / 160 //Left offset of [+] button
    /**
     * Both icon slots are blockWidth wide and span the top strip; the delete slot starts one block
     * width right of the add slot.
     */
    private val paddingIconDelete = paddingIconAdd + blockWidth //Left offset of [Erase] button
    private val sizeBook = 14f * dpi / 160 //Book's name font size
    private val sizeChapter = 18f * dpi / 160 //Chapter font size

    /**
     * Each color is resolved from a theme attribute of the current context, and the resolved data
     * is used as the color value.
     */
    private val colorText = TypedValue().apply { context.theme.resolveAttribute(R.attr.colorOnPrimary, this, true) }.data
    private val colorBlock = TypedValue().apply { context.theme.resolveAttribute(R.attr.colorPrimary, this, true) }.data
    private val colorAccent = TypedValue().apply { context.theme.resolveAttribute(R.attr.colorAccent, this, true) }.data
    private val colorPressed = TypedValue().apply { context.theme.resolveAttribute(R.attr.colorControlHighlight, this, true) }.data
    /**
     * Accent color with alpha 143 of 255, so blocks under the centered selection column stay
     * visible through it.
     */
    private val colorSelection = ColorUtils.setAlphaComponent(colorAccent, 143)

    private val emptyString = context.getString(R.string.readings_plan_empty)

    /**
     * Icons are tinted with the text color; a missing drawable leaves the field null, and the
     * matching draw in paintButtons is then skipped.
     */
    private val iconUp = AppCompatResources.getDrawable(context, R.drawable.ic_up)?.also {
        DrawableCompat.setTint(it, colorText)
    }
    private val iconDown = AppCompatResources.getDrawable(context, R.drawable.ic_down)?.also {
        DrawableCompat.setTint(it, colorText)
    }

    private val iconAdd = AppCompatResources.getDrawable(context, R.drawable.ic_add)?.also {
        DrawableCompat.setTint(it, colorText)
    }

    private val iconDelete = AppCompatResources.getDrawable(context, R.drawable.ic_discard)?.also {
        DrawableCompat.setTint(it, colorText)
    }

    /**
     * The scroller animates flings and programmatic scrolls of scrollOffsetX; the two edge effects
     * show glows when dragging or flinging past either end.
     */
    private val scroller = OverScroller(context)
    private val edgeEffectLeft = EdgeEffect(context)
    private val edgeEffectRight = EdgeEffect(context)

    private val regularPaint = Paint().apply {
        color = colorBlock
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private val selectionPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    /**
     * Source readings sequence to be displayed
     */
    var sequence = ReadingsSequence()
        /**
         * Only setSequence and restoreInstanceState replace it; in edit mode its entries are
         * changed in place through index updates and removals.
         */
        private set
    /**
     * Source sequence of short book names
     */
    private var bookShortNames = emptyMap<Int, String>()
    /**
     * Distribution of sequence by days of chart
     */
    private var distribution = mutableListOf<ReadingsSequence>()

    /**
     * Switching mode changes the strip heights: edit mode uses a full block height above for the
     * icons and one pixel less below, read-only uses the thin toolbar heights.
     */
    var isEditable = false //Is editing of chart available?
        set(value) {
            field = value
            if (value) {
                paddingUpper = blockHeight
                paddingLower = paddingUpper - 1
                maxCPD = MAX_CPD_DEFAULT
            } else {
                paddingUpper = paddingRegularTop
                paddingLower = paddingRegularBottom - 1
                // Regrouping from day 0 with adjustMaxCPD makes the read-only chart exactly as
                // tall as its fullest day; edit mode keeps MAX_CPD_DEFAULT rows so days can grow.
                redistribute(0, true)
                isDeletion = false
            }
            requestLayout()
            // Marks paddingSide and totalWidth for recalculation in the next onDraw.
            isMeasurementChanged = true
            invalidate()
        }
    /**
     * In deletion mode taps remove the touched block instead of scrolling, the arrows and the
     * selection column are hidden, and the delete slot is tinted.
     */
    var isDeletion = false //Is readings' deletion Mode active now?
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Size cached by onMeasure; a change sets isMeasurementChanged.
     */
    private var canvasWidth = 0
    private var canvasHeight = 0
    /**
     * Left margin that centers one day column: onDraw sets it to (measuredWidth - blockWidth) / 2,
     * so offset k * blockWidth puts day k in the middle. It stays 0 until the first onDraw of a
     * non-empty chart.
     */
    private var paddingSide = 0
    private var paddingUpper = 0
    private var paddingLower = 0

    /**
     * Chart width with both margins; the largest in-bounds offset, totalWidth - measuredWidth,
     * equals (days - 1) * blockWidth when the margin divides evenly.
     */
    private var totalWidth = 1
    /**
     * Sign of the last fling: 1 when the finger moved right toward earlier days, -1 otherwise;
     * computeScroll reads it to choose the edge effect.
     */
    private var scrollDirection = 0
    /**
     * Scroll position in pixels; it may leave the bounds while dragging and is clamped on release
     * or read through getOffsetInsideOfBounds.
     */
    private var scrollOffsetX = 0

    private var pressedButton = ButtonType.NONE

    /**
     * Day and row of the block under the finger in deletion mode; (-1, -1) means none.
     */
    private var pressedBlock = Point(-1, -1)
    /**
     * Number of block rows the view height is measured for.
     */
    private var maxCPD = MAX_CPD_DEFAULT

    /**
     * True while the scroller runs a fling or a startScroll; when the scroller finishes,
     * computeScroll snaps the offset and notifies the listener.
     */
    private var isFlinging = false

    /**
     * Keep each edge effect from absorbing a velocity more than once until releaseEdgeEffects
     * clears them.
     */
    private var isEdgeEffectLeftActive = false
    private var isEdgeEffectRightActive = false
    private var isMeasurementChanged = false

    private var onCurrentDayChangedListener: OnCurrentDayChangedListener? = null
    private var onAddSequenceListener: OnAddSequenceListener? = null

    init {
        // Built-in scroll bars are disabled; the compute overrides below still report extent,
        // offset and range.
        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
    }

    /**
     * Events reach this listener only when the base View handler in onTouchEvent does not consume
     * them.
     */
    private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // A new touch stops any running animation and clears the glows and the previous
            // pressed state before hit testing.
            releaseEdgeEffects()
            scroller.forceFinished(true)
            pressedButton = ButtonType.NONE

            // Top strip in edit mode: the add slot, or the delete slot when there is something to
            // delete.
            if (isEditable && e.y > 0 && e.y < paddingUpper) {
                when {
                    e.x > paddingIconAdd && e.x < paddingIconAdd + blockWidth -> pressedButton = ButtonType.ADD
                    e.x > paddingIconDelete && e.x < paddingIconDelete + blockWidth && !sequence.isEmpty() -> pressedButton = ButtonType.DELETE
                }
            }
            // The center column over the top or bottom strip maps to the up or down arrow; checked
            // second, it wins over an icon slot it overlaps.
            if (isEditable && !isDeletion && !sequence.isEmpty() && e.x > paddingSide && e.x < measuredWidth - paddingSide) {
                when {
                    e.y < paddingUpper -> pressedButton = ButtonType.UP
                    e.y > measuredHeight - paddingLower -> pressedButton = ButtonType.DOWN
                }
            }
            if (pressedButton != ButtonType.NONE) {
                invalidate()
            }
            if (isDeletion) {
                // floorDiv keeps touches left of day 0 negative: with blockWidth 120, paddingSide
                // 480 and offset 0, x = 430 gives -50 floorDiv 120 = -1, not 0. With offset 240
                // and x = 590, (590 + 240 - 480) / 120 = 2.
                val day = ((e.x + scrollOffsetX - paddingSide).toInt()).floorDiv(blockWidth)
                // Touches above the first row become -1 explicitly, since integer division of a
                // small negative value would give row 0.
                val index: Int = ((e.y - paddingUpper).toInt()).let {
                    if (it < 0)
                        -1
                    else
                        it / blockHeight
                }
                // Only an existing block is highlighted; empty cells and touches outside any day
                // leave pressedBlock as it was.
                if (day > -1 && day < distribution.size && index > -1 && index < distribution[day].size) {
                    pressedBlock = Point(day, index)
                    invalidate()
                }
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Drags that start in the top or bottom strip are swallowed, so pressing a button does
            // not scroll the chart.
            if (e1 != null && (e1.y < paddingUpper || e1.y > measuredHeight - paddingLower)) {
                return true
            }
            resetTouchFeedback()
            // distanceX is positive when the finger moves left, so the offset grows toward later
            // days; it is not clamped here, and past either end each drag step, as a fraction of
            // the view width, pulls the matching glow.
            scrollOffsetX += distanceX.toInt()
            if (scrollOffsetX > totalWidth - measuredWidth) {
                edgeEffectRight.onPull(distanceX / measuredWidth)
                isEdgeEffectRightActive = true
            }
            if (scrollOffsetX < 0) {
                edgeEffectLeft.onPull(-distanceX / measuredWidth)
                isEdgeEffectLeftActive = true
            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            resetTouchFeedback()
            // Arrow taps are tested before the icon slots, the same priority as in onDown.
            if (isEditable && !isDeletion && !sequence.isEmpty() && e.x > paddingSide && e.x < measuredWidth - paddingSide) {
                when {
                    e.y < paddingUpper -> {
                        onButtonUp()
                        return true
                    }
                    e.y > measuredHeight - paddingLower -> {
                        onButtonDown()
                        return true
                    }
                }
            }
            if (isEditable && e.y > 0 && e.y < paddingUpper) {
                when {
                    e.x > paddingIconAdd && e.x < paddingIconAdd + blockWidth -> {
                        // Adding is handed to the owner; the view changes nothing itself.
                        onAddSequenceListener?.onAddSequence()
                        return true
                    }
                    e.x > paddingIconDelete && e.x < paddingIconDelete + blockWidth && !sequence.isEmpty() -> {
                        // The delete slot toggles deletion mode on and off.
                        isDeletion = !isDeletion
                        return true
                    }
                }
            }

            // Same day mapping as in onDown.
            val day = ((e.x + scrollOffsetX - paddingSide).toInt()).floorDiv(blockWidth)
            if (isDeletion) {
                val index: Int = ((e.y - paddingUpper).toInt()).let {
                    if (it < 0)
                        -1
                    else
                        it / blockHeight
                }
                if (day > -1 && day < distribution.size && index > -1 && index < distribution[day].size) {
                    deleteBlock(day, index)
                }
            } else if (day != scrollOffsetX / blockWidth && day > -1 && day < distribution.size) {
                scroller.startScroll(scrollOffsetX, 0, day * blockWidth - scrollOffsetX, 0)
                isFlinging = true
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Like onScroll, flings that start in a button strip are ignored.
            if (e1 != null && (e1.y < paddingUpper || e1.y > measuredHeight - paddingLower)) {
                return true
            }
            resetTouchFeedback()
            releaseEdgeEffects()

            // Positive velocityX is a rightward fling, which lowers the offset.
            scrollDirection = if (velocityX > 0) 1 else -1
            // The fling is bounded to 0 .. totalWidth - measuredWidth, and computeScroll snaps its
            // end to a whole day.
            scroller.fling(scrollOffsetX, 0, -velocityX.toInt(), 0, 0, totalWidth - measuredWidth, 0, 0)
            isFlinging = true
            return true
        }

        // Long presses do nothing.
        override fun onLongPress(e: MotionEvent) = Unit
    })

    /**
     * Action performed when down arrow ([+]) button is pressed
     */
    private fun onButtonDown() {
        // Pulls the first chapter of every later day back one day, walking from the end. With day
        // indices [0,0,1,1,2,2] and currentDay 0, entry 4 becomes 1 and entry 2 becomes 0, giving
        // [0,0,0,1,1,2]: day 0 gains one and the last day loses one. Walking backwards keeps
        // sequence[i - 1] unmodified when entry i is tested.
        if (distribution[currentDay].size < maxCPD) {
            for (i in sequence.size - 1 downTo 0) {
                val next = sequence[i]
                // Stops at the last entry of the current day, so earlier days keep their entries.
                if (next.index == currentDay) {
                    break
                }
                if (i > 0 && sequence[i - 1].index < next.index) {
                    sequence[i].index--
                }
            }
            // Regroups from the current day; days before it are unchanged.
            redistribute(currentDay, false)
        }
    }


    /**
     * Action performed when up arrow ([-]) button is pressed
     */
    private fun onButtonUp() {
        // Requires more than one chapter so the current day never empties. Pushes the last chapter
        // of this and every later day one day forward: [0,0,0,1,1] with currentDay 0 becomes
        // [0,0,1,1,2], adding a new last day. Each test reads sequence[i + 1] before it is
        // changed.
        if (distribution[currentDay].size > 1) {
            sequence.forEachIndexed { i, next ->
                if (next.index >= currentDay) {
                    if (i == sequence.size - 1 || i < sequence.size - 1 && sequence[i + 1].index > next.index) {
                        sequence[i].index++
                    }
                }
            }
            redistribute(currentDay, false)
        }
    }

    /**
     * Horizontal scroll offset inside of displayed chart boundaries
     */
    private fun getOffsetInsideOfBounds(): Int {
        // Returns scrollOffsetX clamped to 0 .. totalWidth - measuredWidth without changing the
        // field.
        return when {
            scrollOffsetX > totalWidth - measuredWidth -> totalWidth - measuredWidth
            scrollOffsetX < 0 -> 0
            else -> scrollOffsetX
        }
    }

    /**
     * Get offset of exactly fit days from the beginning of chart
     */
    val currentDay
        get() = (scrollOffsetX + blockWidth / 2) / blockWidth

    /**
     * Set screen displaying relative chart position by number of day from beginning
     */
    fun setCurrentDay(value: Int) {
        // Out-of-range days are ignored. The move is animated from the current, possibly unsnapped
        // offset, and isFlinging makes computeScroll snap and notify once it ends.
        if (value > -1 && value < distribution.size) {
            scroller.forceFinished(true)
            scroller.startScroll(scrollOffsetX, 0, value * blockWidth - scrollOffsetX, 0)
            isFlinging = true
            invalidate()
        }
    }

    /**
     * Get list of locations corresponding to chapters of current day
     */
    val locations: List<Location>
        get() = if (!distribution.isEmpty()) {
            // Each chapter of the centered day becomes a Location with ChapterFilter.EVERYTHING.
            distribution[currentDay].map { Location(it.book, it.chapter, ChapterFilter.EVERYTHING) }
        } else {
            emptyList()
        }

    /**
     * Short textual description of chapters of current day
     */
    private val currentCoordinates: String
        get() = if (!distribution.isEmpty()) {
            // Groups consecutive entries by book: a new book writes its short name, ". " and its
            // first chapter; when the book changes or the day ends, a run of two adds ", last" and
            // a longer run " - last". Chapters 3, 4, 5 of one book and 1 of the next give "A. 3 -
            // 5; B. 1", A and B being short names; a missing name stays empty.
            val builder = StringBuilder()
            var lastBookIndex = 0
            var chapterCount = 0
            var lastChapter = 0
            for (entry in distribution[currentDay]) {
                if (entry.book != lastBookIndex) {
                    lastBookIndex = entry.book
                    if (builder.isNotEmpty()) {
                        when {
                            chapterCount == 2 -> builder.append(", ").append(lastChapter)
                            chapterCount > 2 -> builder.append(" - ").append(lastChapter)
                        }
                        builder.append("; ")
                    }
                    val bookName = bookShortNames[lastBookIndex] ?: ""
                    builder.append(bookName).append(". ")
                    chapterCount = 0
                }
                lastChapter = entry.chapter
                if (chapterCount == 0) {
                    builder.append(lastChapter)
                }
                chapterCount++
            }
            when {
                chapterCount == 2 -> builder.append(", ").append(lastChapter)
                chapterCount > 2 -> builder.append(" - ").append(lastChapter)
            }
            builder.toString()
        } else {
            ""
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        // On release or cancel the offset is clamped and, unless an animation runs, snapped to a
        // whole day and reported; this happens before the detector sees the event, so a fling or
        // tap starts from that offset.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            releaseEdgeEffects()
            resetTouchFeedback()
            scrollOffsetX = getOffsetInsideOfBounds()
            if (!isFlinging) {
                fixScrollOffset()
            }
            ViewCompat.postInvalidateOnAnimation(this)
        }
        // The detector is fed only when the base View handler returns false, since || stops at the
        // first true.
        return super.onTouchEvent(event) || gestureDetector.onTouchEvent(event)
    }

    /**
     * Fix horizontal scroll offset to have it displayed on screen always fits days of chart exactly
     */
    private fun fixScrollOffset() {
        // Rounds to the nearest multiple of blockWidth: with 120, offset 170 becomes 120 and 190
        // becomes 240. The listener is told the current day every time, even when the offset was
        // already aligned.
        if (scrollOffsetX % blockWidth != 0) {
            scrollOffsetX = (scrollOffsetX + blockWidth / 2) / blockWidth * blockWidth
        }
        onCurrentDayChangedListener?.onCurrentDayChanged(currentDay, currentCoordinates)
    }

    /**
     * Clear highlighting of pressed button and pressed block
     */
    private fun resetTouchFeedback() {
        // Called at the start of scrolls, flings and taps and on release, so highlights last only
        // while a finger rests on a button or block.
        pressedButton = ButtonType.NONE
        pressedBlock = Point(-1, -1)
        invalidate()
    }

    /**
     * These three give the framework one view width visible, the clamped offset and the full chart
     * width as the horizontal scroll state.
     */
    override fun computeHorizontalScrollExtent(): Int {
        return measuredWidth
    }


    override fun computeHorizontalScrollOffset(): Int {
        return getOffsetInsideOfBounds()
    }


    override fun computeHorizontalScrollRange(): Int {
        return totalWidth
    }

    /**
     * Copies a running animation's position into scrollOffsetX and requests frames until the
     * scroller finishes, then snaps once and clears isFlinging.
     */
    override fun computeScroll() {
        super.computeScroll()
        var needsInvalidate = false
        if (scroller.computeScrollOffset()) {
            scrollOffsetX = scroller.currX
            if (scroller.isOverScrolled) {
                // On overscroll the edge matching scrollDirection absorbs the current velocity, at
                // most once per edge until releaseEdgeEffects resets the flags.
                if (scrollOffsetX > 0 && scrollDirection > 0 && !isEdgeEffectLeftActive) {
                    edgeEffectLeft.onAbsorb(scroller.currVelocity.toInt())
                    isEdgeEffectLeftActive = true
                    needsInvalidate = true
                } else if (scrollOffsetX < totalWidth - measuredWidth && scrollDirection < 0 && !isEdgeEffectRightActive) {
                    edgeEffectRight.onAbsorb(scroller.currVelocity.toInt())
                    isEdgeEffectRightActive = true
                    needsInvalidate = true
                }
            }
        }
        if (!scroller.isFinished) {
            needsInvalidate = true
        } else if (isFlinging) {
            fixScrollOffset()
            isFlinging = false
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Resets the once-per-edge flags and lets both glows fade; runs on each new touch, each fling
     * and each release.
     */
    private fun releaseEdgeEffects() {
        isEdgeEffectLeftActive = false
        isEdgeEffectRightActive = false
        edgeEffectLeft.onRelease()
        edgeEffectRight.onRelease()
    }

    /**
     * Setter for shorts book names
     */
    fun setBookShortNames(names: Map<Int, String>) {
        // Merges into the existing map; a key present in both takes the new name.
        bookShortNames += names
        invalidate()
    }

    /**
     * Setter for readings plan to be displayed
     */
    fun setSequence(sequence: ReadingsSequence, currentDay: Int) {
        // Resets the strips to read-only heights and jumps, without animation, so that currentDay
        // is centered.
        paddingUpper = paddingRegularTop
        paddingLower = paddingRegularBottom - 1
        scrollOffsetX = blockWidth * currentDay
        // The given object is stored, so later edits in the view change it for the caller as well.
        this.sequence = sequence
        if (isEditable) {
            // In edit mode regroup now and keep the row count; the setter below does not regroup
            // in edit mode.
            redistribute(0, false)
        }
        // Re-running the setter reapplies the strip heights for the current mode and, when
        // read-only, regroups with rows fitted to the fullest day, then requests layout and
        // redraw.
        isEditable = isEditable
    }

    fun setOnCurrentDayChangedListener(listener: OnCurrentDayChangedListener) {
        // Replaces any earlier listener.
        onCurrentDayChangedListener = listener;
    }

    /**
     * Lambda form, wrapped in an OnCurrentDayChangedListener.
     */
    fun setOnCurrentDayChangedListener(listener: (currentDay: Int, coordinates: String) -> Unit) {
        onCurrentDayChangedListener = object : OnCurrentDayChangedListener {
            override fun onCurrentDayChanged(currentDay: Int, coordinates: String) = listener(currentDay, coordinates)
        }
    }

    /**
     * Called when the add slot is tapped in edit mode; replaces any earlier listener.
     */
    fun setOnAddSequenceListener(listener: OnAddSequenceListener) {
        onAddSequenceListener = listener
    }

    /**
     * Lambda form, wrapped in an OnAddSequenceListener.
     */
    fun setOnAddSequenceListener(listener: () -> Unit) {
        onAddSequenceListener = object : OnAddSequenceListener {
            override fun onAddSequence() = listener()
        }
    }

    /**
     * Perform deletion of readings block
     */
    private fun deleteBlock(day: Int, index: Int) {
        // Turns (day, row) into a position in the flat sequence by adding the sizes of earlier
        // days: with days of 3 and 2 chapters, day 2 row 1 is entry 3 + 2 + 1 = 6.
        var offset = 0
        for (daySequence in distribution.subList(0, day)) {
            offset += daySequence.size
        }
        sequence.removeAt(offset + index)
        // Removing the last entry ends deletion mode, as nothing is left to select.
        if (sequence.isEmpty()) {
            isDeletion = false
        }
        // Only days from the edited one on are regrouped.
        redistribute(day, false)
    }

    /**
     * Redistribution of sequence by days
     */
    private fun redistribute(startDay: Int, adjustMaxCPD: Boolean) {
        // An empty sequence clears the chart and reports day 0 with empty text; with adjustMaxCPD
        // the height shrinks to one row.
        if (sequence.isEmpty()) {
            distribution.clear()
            if (adjustMaxCPD) {
                maxCPD = 1
            }
            onCurrentDayChangedListener?.onCurrentDayChanged(0, "")
            return
        }

        // Days before startDay are kept; the loop below rebuilds the rest.
        distribution = distribution.subList(0, startDay)

        // lastDay starts just before startDay, so entries of earlier days never open a day and,
        // with day still null, are skipped by the null-safe add. Each rise in entry.index starts a
        // new day and equal indices share one: indices [0,0,1,2,2] with startDay 1 keep day 0 and
        // build [1] and [2,2]. Gaps in index values leave no empty day.
        var lastDay = startDay - 1
        var day: ReadingsSequence? = null

        for (entry in sequence) {
            if (entry.index > lastDay) {
                lastDay = entry.index
                if (day != null) {
                    distribution.add(day)
                }
                day = ReadingsSequence()
            }
            day?.add(entry)
        }

        if (day != null) {
            distribution.add(day)
        }
        if (adjustMaxCPD) {
            // Fits the row count to the fullest day.
            maxCPD = distribution.map { it.size }.maxOrNull() ?: 1
        }
        // The day count sets totalWidth, so it is recomputed in the next onDraw and the height
        // measured again.
        isMeasurementChanged = true

        requestLayout()
        // If the current day lies past the last day, it animates back there and the snap at its
        // end notifies the listener; otherwise the listener is notified at once.
        if (currentDay < 0) {
            setCurrentDay(0)
        } else if (currentDay >= distribution.size) {
            setCurrentDay(distribution.size - 1)
        } else {
            onCurrentDayChangedListener?.onCurrentDayChanged(currentDay, currentCoordinates)
        }
        invalidate()
    }

    /**
     * Adjust screen displaying to have first bit of next non-empty day on screen
     */
    fun moveToNext(): Int {
        // Uses the floored day of the raw offset, wraps from the last day to 0 and returns the
        // target day.
        var day = scrollOffsetX / blockWidth
        if (day == distribution.size - 1) {
            day = 0
        } else {
            day++
        }
        setCurrentDay(day)
        return day
    }

    /**
     * Adjust screen displaying to have last bit of previous non-empty day on screen
     */
    fun moveToPrevious(): Int {
        // Wraps from day 0 to the last day.
        var day = scrollOffsetX / blockWidth
        if (day == 0) {
            day = distribution.size
        }
        day--
        setCurrentDay(day)
        return day
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width comes from the spec in any mode; height is fixed by the content: rows times
        // blockHeight, both strips and 2 px for the boundary lines. At 160 dpi in edit mode, 40 *
        // 3 + 40 + 39 + 2 = 201 px.
        val newWidth = MeasureSpec.getSize(widthMeasureSpec)

        val newHeight = blockHeight * maxCPD + paddingUpper + paddingLower + 2

        if (newWidth != canvasWidth || newHeight != canvasHeight) {
            canvasWidth = newWidth
            canvasHeight = newHeight
            isMeasurementChanged = true
        }
        setMeasuredDimension(canvasWidth, canvasHeight)
    }

    /**
     * super.draw runs onDraw; the glows are then drawn on top, rotated so each lies along the left
     * or right side, and only one per frame, the left first.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (sequence.isEmpty()) {
            return
        }
        var needsInvalidate = false
        val overScrollMode = overScrollMode
        // Glows are discarded when over-scroll mode is OVER_SCROLL_NEVER.
        if (overScrollMode == View.OVER_SCROLL_ALWAYS || overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            if (!edgeEffectLeft.isFinished) {
                val restoreCount = canvas.save()
                canvas.rotate(270.0f)
                canvas.translate((-height).toFloat(), ((width - blockWidth) / 2F))
                edgeEffectLeft.setSize(height, width)
                if (edgeEffectLeft.draw(canvas)) {
                    needsInvalidate = true
                }
                canvas.restoreToCount(restoreCount)
            } else if (!edgeEffectRight.isFinished) {
                val restoreCount = canvas.save()
                canvas.rotate(90.0f)
                edgeEffectRight.setSize(height, width)
                canvas.translate(0F, -(width + blockWidth) / 2F)
                if (edgeEffectRight.draw(canvas)) {
                    needsInvalidate = true
                }
                canvas.restoreToCount(restoreCount)
            }
        } else {
            edgeEffectLeft.finish()
            edgeEffectRight.finish()
        }
        // Keeps animating while a glow is still fading.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Draw blocks of chart to screen
     */
    private fun paintChart(canvas: Canvas, offsetX: Int) {
        textPaint.apply {
            textSize = sizeChapter
            color = colorText
        }

        // Half of descent + ascent is negative; subtracting it from a center y places the baseline
        // so text is vertically centered there.
        val heightOffset = (textPaint.descent() + textPaint.ascent()) / 2

        //Draw upper and lower boundary lines of chart
        canvas.drawLine(0F, paddingUpper.toFloat(), canvasWidth.toFloat(), paddingUpper.toFloat(), regularPaint)
        // Given the + 2 in onMeasure, the lower line sits at paddingUpper + maxCPD * blockHeight,
        // right under the last row.
        canvas.drawLine(0F, (canvasHeight - paddingLower - 2).toFloat(), canvasWidth.toFloat(), (canvasHeight - paddingLower - 2).toFloat(), regularPaint)
        // Only days that can overlap the view are drawn: with offset 240, paddingSide 480,
        // blockWidth 120 and width 1080, day1 = max(0, -2) = 0 and day2 = 840 / 120 = 7.
        val day1 = max(0, (offsetX - paddingSide) / blockWidth)
        val day2 = (offsetX + canvasWidth - paddingSide) / blockWidth

        // Blocks are filled first, then the selection column, then text, so the tint lies over the
        // blocks but under the numbers.
        for (i in day1 until min(distribution.size, day2 + 1)) {
            val x1 = paddingSide + i * blockWidth - offsetX
            val x2 = paddingSide + i * blockWidth + blockWidth - offsetX
            distribution[i].forEachIndexed { j, _ ->
                val y1 = paddingUpper + j * blockHeight
                val y2 = y1 + blockHeight - 1
                // The one-pixel insets leave thin gaps between neighbouring blocks.
                canvas.drawRect(x1 + 1F, y1.toFloat(), x2.toFloat(), y2.toFloat(), regularPaint)
            }
        }

        if (!isDeletion) {
            selectionPaint.color = colorSelection
            // The fixed center column, one pixel wider than a block, marks the current day outside
            // deletion mode.
            canvas.drawRect(paddingSide.toFloat(), 0F, (paddingSide + blockWidth + 1).toFloat(), canvasHeight.toFloat(), selectionPaint)
        }

        for (i in day1 until min(distribution.size, day2 + 1)) {
            val x1 = paddingSide + i * blockWidth - offsetX
            val x2 = paddingSide + i * blockWidth + blockWidth - offsetX
            distribution[i].forEachIndexed { j, pos ->
                val y1 = paddingUpper + j * blockHeight
                val y2 = y1 + blockHeight - 1

                // Text is drawn only for days whose left edge lies between minus half a block and
                // half a block short of the right edge, so days more than half off screen stay
                // blank.
                if (i * blockWidth + paddingSide - offsetX >= -blockWidth / 2 && i * blockWidth + paddingSide - canvasWidth - offsetX <= -blockWidth / 2) {
                    run drawing@{
                        // A block shows only its chapter unless it needs a book label: the very
                        // first block, a book change within the day or from the previous day's
                        // last block, or the first block of the leftmost readable day (the first
                        // visible day if at least three quarters show, else the next). Labelled
                        // blocks fall through to the two-line drawing below.
                        if (i != 0 || j != 0)
                            if (j <= 0 || pos.book == distribution[i][j - 1].book)
                                if (j != 0 || i <= 0 || pos.book == distribution[i - 1].last().book) {
                                    if (j == 0 && i == day1 && paddingSide + i * blockWidth - offsetX >= -blockWidth / 4) {
                                        // book name is shown on the first visible day
                                    } else if (j == 0 && i == day1 + 1 && paddingSide + day1 * blockWidth - offsetX < -blockWidth / 4) {
                                        // book name is shown on the day after the hidden first one
                                    } else {
                                        canvas.drawText(pos.chapter.toString(), ((x1 + x2) / 2).toFloat(), (y1 + y2) / 2 - heightOffset, textPaint)
                                        return@drawing
                                    }
                                }

                        textPaint.textSize = sizeBook
                        val bookOffset = (blockHeight - (1.2F * sizeBook + sizeChapter)).roundToInt() / 2

                        val bookName = bookShortNames[pos.book] ?: ""
                        // The book name sits at the bottom of the block and the chapter number at
                        // the top.
                        canvas.drawText(bookName, ((x1 + x2) / 2).toFloat(), y2 - bookOffset - textPaint.descent(), textPaint)

                        // Restores the chapter size for the following blocks.
                        textPaint.textSize = sizeChapter
                        canvas.drawText(pos.chapter.toString(), ((x1 + x2) / 2).toFloat(), y1 + bookOffset - textPaint.ascent(), textPaint)
                    }
                }

                // The block under the finger in deletion mode gets the pressed tint.
                if (isDeletion && i == pressedBlock.x && j == pressedBlock.y) {
                    selectionPaint.color = colorPressed
                    canvas.drawRect(x1 + 1F, y1.toFloat(), x2.toFloat(), y2.toFloat(), selectionPaint)
                }
            }
        }
    }

    /**
     * Draw control buttons panel to screen
     */
    private fun paintButtons(canvas: Canvas, offsetX: Int) {
        // In deletion mode the delete slot stays tinted as an on state.
        selectionPaint.color = colorSelection
        if (isDeletion) {
            canvas.drawRect(paddingIconDelete.toFloat(), 0F, (paddingIconDelete + blockWidth).toFloat(), paddingUpper.toFloat(), selectionPaint)
        }
        if (isEditable) {
            iconAdd?.apply {
                // Icons are iconSize squares centered in their blockWidth slot and in the top
                // strip.
                val left1 = paddingIconAdd + (blockWidth - iconSize) / 2
                val top1 = (paddingUpper - iconSize) / 2
                val right1 = paddingIconAdd + (blockWidth + iconSize) / 2
                val bottom1 = (paddingUpper + iconSize) / 2
                setBounds(left1, top1, right1, bottom1)
                draw(canvas)
            }
            if (!sequence.isEmpty()) {
                iconDelete?.apply {
                    val left1 = paddingIconDelete + (blockWidth - iconSize) / 2
                    val top1 = (paddingUpper - iconSize) / 2
                    val right1 = paddingIconDelete + (blockWidth + iconSize) / 2
                    val bottom1 = (paddingUpper + iconSize) / 2
                    setBounds(left1, top1, right1, bottom1)
                    draw(canvas)
                }
                // Arrows show only when the chart rests on a whole day and no animation runs,
                // since they act on currentDay.
                if (!isDeletion && offsetX % blockWidth == 0 && !isFlinging) {
                    iconUp?.apply {
                        val left1 = (canvasWidth - iconSize) / 2
                        val top1 = (paddingUpper - iconSize) / 2
                        val right1 = (canvasWidth + iconSize) / 2
                        val bottom1 = (paddingUpper + iconSize) / 2
                        setBounds(left1, top1, right1, bottom1)
                        draw(canvas)
                    }
                    iconDown?.apply {
                        val left1 = (canvasWidth - iconSize) / 2
                        // The down arrow is centered in the bottom strip of height paddingLower.
                        val top1 = (canvasHeight - (paddingLower + iconSize) / 2)
                        val right1 = (canvasWidth + iconSize) / 2
                        val bottom1 = (canvasHeight - (paddingLower - iconSize) / 2)
                        setBounds(left1, top1, right1, bottom1)
                        draw(canvas)
                    }
                }
            }
        }

        // The target pressed in onDown is tinted last, over the icons; UP and DOWN cover the
        // center column of their strip.
        selectionPaint.color = colorPressed

        when (pressedButton) {
            ButtonType.UP -> canvas.drawRect(paddingSide.toFloat(), 0F, (canvasWidth - paddingSide).toFloat(), paddingUpper.toFloat(), selectionPaint)
            ButtonType.DOWN -> canvas.drawRect(paddingSide.toFloat(), (canvasHeight - paddingLower).toFloat(), (canvasWidth - paddingSide).toFloat(), canvasHeight.toFloat(), selectionPaint)
            ButtonType.ADD -> canvas.drawRect(paddingIconAdd.toFloat(), 0F, (paddingIconAdd + blockWidth).toFloat(), paddingUpper.toFloat(), selectionPaint)
            ButtonType.DELETE -> canvas.drawRect(paddingIconDelete.toFloat(), 0F, (paddingIconDelete + blockWidth).toFloat(), paddingUpper.toFloat(), selectionPaint)
            ButtonType.NONE -> {
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no days only the icons and the empty-plan text are drawn, so adding stays possible
        // in edit mode.
        if (distribution.isEmpty()) {
            paintButtons(canvas, getOffsetInsideOfBounds())
            textPaint.apply {
                textSize = sizeBook
                color = colorText
            }
            canvas.drawText(emptyString,
                    width / 2F,
                    height / 2F - (textPaint.descent() + textPaint.ascent()) / 2,
                    textPaint)
            return
        }
        if (isMeasurementChanged) {
            // Both depend on the measured width and the day count, so they are recomputed here
            // after either changes.
            paddingSide = (measuredWidth - blockWidth) / 2
            totalWidth = distribution.size * blockWidth + paddingSide * 2
            isMeasurementChanged = false
        }
        // Takes the latest scroller position so this frame matches computeScroll.
        if (scroller.computeScrollOffset()) {
            scrollOffsetX = scroller.currX
        }
        if (scroller.isOverScrolled) {
            when {
                scrollOffsetX > totalWidth - measuredWidth -> edgeEffectRight.onAbsorb(scroller.currVelocity.toInt())
                scrollOffsetX < 0 -> edgeEffectLeft.onAbsorb(scroller.currVelocity.toInt())
            }
        }
        // Drawing uses the clamped offset, so an overscrolled drag shows the glow instead of
        // moving the chart past its end.
        val offset = getOffsetInsideOfBounds()
        paintChart(canvas, offset)
        paintButtons(canvas, offset)

        // Keeps requesting frames while an animation runs.
        if (!scroller.isFinished) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Not the View's own save hooks: the owner calls this and restoreInstanceState itself.
     */
    fun saveInstanceState(): Parcelable = InstanceState(this)


    fun restoreInstanceState(data: Parcelable?) {
        // Order matters: distribution is restored before setCurrentDay checks the day against it,
        // and isDeletion is set after isEditable because leaving edit mode clears it. In read-only
        // mode the isEditable setter regroups the sequence again from day 0.
        if (data is InstanceState) {
            sequence = ReadingsSequence(data.sequence)
            // Each stored name is "key|name": the part before the first '|' is the book key and
            // the next part the name.
            bookShortNames = data.bookNames.map { it.split('|').let { it[0].toInt() to it[1] } }.toMap()
            distribution = data.distribution.map { ReadingsSequence(it) }.toMutableList()
            setCurrentDay(data.currentDay)
            isEditable = data.isEditable
            isDeletion = data.isDeletion
        }
    }

    /**
     * Flattens the view state into strings and ints; sequences and days travel as their toString
     * forms and are rebuilt through the ReadingsSequence String constructor.
     */
    private class InstanceState : Parcelable {

        val sequence: String
        val bookNames: Array<String>
        val distribution: Array<String>
        val currentDay: Int
        val isEditable: Boolean
        val isDeletion: Boolean


        constructor(view: ReadingsView) {
            this.sequence = view.sequence.toString()
            // Map entries become "key|name" strings, split again in restoreInstanceState.
            this.bookNames = view.bookShortNames.map { "${it.key}|${it.value}" }.toTypedArray()
            this.distribution = view.distribution.map { it.toString() }.toTypedArray()
            this.currentDay = view.currentDay
            this.isEditable = view.isEditable
            this.isDeletion = view.isDeletion

        }

        constructor(parcel: Parcel) {
            // Fields are read in the order writeToParcel writes them; a null string or array
            // becomes empty.
            this.sequence = parcel.readString() ?: ""
            this.bookNames = parcel.createStringArray() ?: emptyArray()
            this.distribution = parcel.createStringArray() ?: emptyArray()
            this.currentDay = parcel.readInt()
            // Booleans travel as 1 or 0.
            this.isEditable = parcel.readInt() == 1
            this.isDeletion = parcel.readInt() == 1
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            // A null destination writes nothing.
            if (dest != null) {
                dest.writeString(sequence)
                dest.writeStringArray(bookNames)
                dest.writeStringArray(distribution)
                dest.writeInt(currentDay)
                dest.writeInt(if (isEditable) 1 else 0)
                dest.writeInt(if (isDeletion) 1 else 0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The CREATOR companion lets the platform rebuild InstanceState from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<InstanceState> {
            override fun createFromParcel(parcel: Parcel): InstanceState {
                return InstanceState(parcel)
            }

            override fun newArray(size: Int): Array<InstanceState?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Implemented by the owner to start adding readings when the add slot is tapped.
     */
    interface OnAddSequenceListener {
        fun onAddSequence()
    }

    /**
     * Receives the centered day and its short text whenever the offset is snapped or the chart is
     * rebuilt; an empty chart reports 0 and an empty string.
     */
    interface OnCurrentDayChangedListener {
        fun onCurrentDayChanged(currentDay: Int, coordinates: String)
    }

}
