package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import android.widget.OverScroller
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.util.CsHyphenator
import org.tormetec.bibcs4.util.Hyphenator
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.RuHyphenator
import org.tormetec.bibcs4.util.getDuration

class ReaderPageView(context: Context) : View(context) {

    var chapterFavorites: Set<Favorite> = emptySet()
        set(value) {
            field = value
            invalidate()
        }

    private var storedScrollRatioY = -1f
    private var totalHeight = 0
    private var pressedParallelLine: Int = 0
    private var pressedFavoriteId: Long = 0L
    private var isDictWordPressed = false

    var isDictMode: Boolean = false
        set(value) {
            // Pressed dictionary feedback is cleared only on an actual change of mode.
            if (field != value) {
                field = value
                isDictWordPressed = false
                invalidate()
            }
        }

    var isEditModeCs: Boolean = false
    var isEditModeRu: Boolean = false
    private var selectionHandleDragStartPoint: PointF? = null

    enum class IFMode {
        PLAIN,
        SET_WORD,
        /** Marker for start selection handle move mode */
        MOVE_START,
        /** Marker for end selection handle move mode */
        MOVE_END
    }
    var isStartHandleTouched: Boolean = false
    var isEndHandleTouched: Boolean = false

    private lateinit var communicationCallback: FragmentCommunicationCallback

    private var chapterTitleCs: String = ""
    private var chapterTitleRu: String = ""
    private lateinit var chapterText: List<Line>
    private lateinit var options: ReaderSettings
    private var parOffsetY: Float = 0f
    private var parLeftOffsetX: Float = 0f
    private var parRightOffsetX: Float = 0f
    private var textSelectionCs: TextSelection? = null
    private var textSelectionRu: TextSelection? = null
    private var scrollOffsetY: Int = 0
    private val scroller: OverScroller = OverScroller(context)
    private val paintCs = generatePaint()
    private val paintRu = generatePaint()
    private val edgeEffectTop: EdgeEffect = EdgeEffect(context)
    private val edgeEffectBottom: EdgeEffect = EdgeEffect(context)
    /**
     * Evaluated once when the view is built, from the paint's size at that moment; later changes
     * to paintCs do not move this edge band.
     */
    private val dragScrollThreshold = paintCs.descent()
    private val gestureDetector = GestureDetector(context, GestureDetector.SimpleOnGestureListener())

    private var hyphenatorCs: Hyphenator? = null
    private var hyphenatorRu: Hyphenator? = null

    private var scrollDirection = 0
    private var isEdgeEffectTopActive = false
    private var isEdgeEffectBottomActive = false

    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    private var isMeasurementChanged = false

    val scrollRatio: Float
        get() = if (totalHeight > 0) scrollOffsetY.toFloat() / totalHeight.toFloat() else -1f

    private val offsetInsideOfBounds: Int
        get() = when {
            // The upper bound is checked first, so it wins when both conditions hold.
            scrollOffsetY > totalHeight - measuredHeight -> totalHeight - measuredHeight
            scrollOffsetY < 0 -> 0
            else -> scrollOffsetY
        }

    private val selectionHandleStart: SelectionHandle = SelectionHandle()
    private val selectionHandleEnd: SelectionHandle = SelectionHandle()

    private val descentCs: Float
        get() = abs(paintCs.descent())
    private val descentRu: Float
        get() {
            val fm = paintRu.fontMetrics
            // Line extra for Russian text: full font box plus leading minus the nominal text size.
            return fm.bottom - fm.top + fm.leading - paintRu.textSize
        }

    /** Current Church Slavonic selection, available in edit mode only */
    val currentSelectionCs: TextSelection?
        get() = if (isEditModeCs) textSelectionCs else null

    private fun generatePaint() = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
        strokeWidth = 0f // This is a hairline width
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (isStartHandleTouched || isEndHandleTouched) {
                    // While a selection handle is held near the top edge, scroll the page up. The
                    // step grows with depth into the band: threshold 10 and y 4 give 10 - 4 + 1 =
                    // 7 px. It is clamped at 0.
                    if (event.y < dragScrollThreshold && scrollOffsetY > 0) {
                        scrollOffsetY -= (dragScrollThreshold - event.y + 1).toInt()
                        if (scrollOffsetY < 0) {
                            scrollOffsetY = 0
                        }
                        awakenScrollBars(scroller.duration)
                        invalidate()
                    }
                    // Mirror of the top case: scroll down near the bottom edge, clamped so the
                    // last screen stays inside totalHeight.
                    if (event.y > measuredHeight - dragScrollThreshold && scrollOffsetY < totalHeight - measuredHeight) {
                        scrollOffsetY += (event.y - measuredHeight + dragScrollThreshold - 1).toInt()
                        if (scrollOffsetY > totalHeight - measuredHeight) {
                            scrollOffsetY = totalHeight - measuredHeight
                        }
                        awakenScrollBars(scroller.duration)
                        invalidate()
                    }
                }
                // The drag offset is measured in content coordinates, so scrolling during a drag
                // counts as movement. The start point advances only when the handle passes its
                // threshold and lands on an item. Otherwise the offset keeps growing until it
                // does.
                if (isEditModeCs && selectionHandleDragStartPoint != null) {
                    val currentDragPoint = PointF(
                        event.x - (selectionHandleDragStartPoint?.x ?: 0f),
                        event.y + scrollOffsetY - (selectionHandleDragStartPoint?.y ?: 0f)
                    )
                    if (isStartHandleTouched && selectionHandleStart.isThresholdBreached(
                            currentDragPoint.x,
                            currentDragPoint.y
                        ) && getCsItemAt(
                            currentDragPoint.x + selectionHandleStart.center.x,
                            currentDragPoint.y + selectionHandleStart.center.y,
                            IFMode.MOVE_START
                        ) != null
                    ) {
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).x += currentDragPoint.x
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).y += currentDragPoint.y
                        invalidate()
                        return true
                    }
                    if (isEndHandleTouched && selectionHandleEnd.isThresholdBreached(
                            currentDragPoint.x,
                            currentDragPoint.y
                        ) && getCsItemAt(
                            currentDragPoint.x + selectionHandleEnd.center.x,
                            currentDragPoint.y + selectionHandleEnd.center.y,
                            IFMode.MOVE_END
                        ) != null
                    ) {
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).x += currentDragPoint.x
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).y += currentDragPoint.y
                        invalidate()
                        return true
                    }
                }
                if (isEditModeRu && selectionHandleDragStartPoint != null) {
                    val currentDragPoint = PointF(
                        event.x - (selectionHandleDragStartPoint?.x ?: 0f),
                        event.y + scrollOffsetY - (selectionHandleDragStartPoint?.y ?: 0f)
                    )
                    if (isStartHandleTouched && selectionHandleStart.isThresholdBreached(
                            currentDragPoint.x,
                            currentDragPoint.y
                        ) && getRuItemAt(
                            currentDragPoint.x + selectionHandleStart.center.x,
                            currentDragPoint.y + selectionHandleStart.center.y,
                            IFMode.MOVE_START
                        ) != null
                    ) {
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).x += currentDragPoint.x
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).y += currentDragPoint.y
                        invalidate()
                        return true
                    }
                    if (isEndHandleTouched && selectionHandleEnd.isThresholdBreached(
                            currentDragPoint.x,
                            currentDragPoint.y
                        ) && getRuItemAt(
                            currentDragPoint.x + selectionHandleEnd.center.x,
                            currentDragPoint.y + selectionHandleEnd.center.y,
                            IFMode.MOVE_END
                        ) != null
                    ) {
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).x += currentDragPoint.x
                        (selectionHandleDragStartPoint
                            ?: throw NullPointerException()).y += currentDragPoint.y
                        invalidate()
                        return true
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                releaseEdgeEffects()
                resetTouchFeedback()
                // Overscroll may leave the offset outside the content; snap it back when the
                // finger lifts.
                scrollOffsetY = offsetInsideOfBounds
                ViewCompat.postInvalidateOnAnimation(this)
            }
        }

        // Short-circuit: the gesture detector sees the event only when the base class did not
        // consume it.
        return super.onTouchEvent(event) || gestureDetector.onTouchEvent(event)
    }

    private fun resetTouchFeedback() {
        // -1 marks "nothing pressed" for the line and favorite trackers.
        pressedParallelLine = -1
        pressedFavoriteId = -1L
        isDictWordPressed = false
        isStartHandleTouched = false
        isEndHandleTouched = false
        selectionHandleDragStartPoint = null
        invalidate()
    }

    override fun computeVerticalScrollExtent(): Int = measuredHeight

    override fun computeVerticalScrollOffset(): Int = offsetInsideOfBounds

    override fun computeVerticalScrollRange(): Int = totalHeight

    override fun computeScroll() {
        super.computeScroll()
        var result = false
        if (scroller.computeScrollOffset()) {
            scrollOffsetY = scroller.currY
            if (scroller.isOverScrolled) {
                // Each edge glow absorbs the fling velocity only once per scroll. The flags are
                // cleared in releaseEdgeEffects.
                if (scrollOffsetY > 0 && scrollDirection > 0 && !isEdgeEffectTopActive) {
                    edgeEffectTop.onAbsorb(scroller.currVelocity.toInt())
                    isEdgeEffectTopActive = true
                    result = true
                } else if (scrollOffsetY < totalHeight - measuredHeight && scrollDirection < 0 && !isEdgeEffectBottomActive) {
                    edgeEffectBottom.onAbsorb(scroller.currVelocity.toInt())
                    isEdgeEffectBottomActive = true
                    result = true
                }
            }
        }
        // Also redraw when an edge effect has just been triggered, even if the scroller stopped on
        // this frame.
        if (!scroller.isFinished || result) {
            // Keep on drawing until the animation has finished.
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    fun smoothScroll(direction: ScrollDirection) {
        resetTouchFeedback()
        releaseEdgeEffects()
        // A page step is 80% of the visible height. NONE gives 0, and the scroll is then started
        // with zero distance and zero duration.
        val delta = (canvasHeight * .8f * direction.multiplier).toInt()
        // Clamp the step to the remaining distance in that direction.
        val adjustedDelta: Int = if (delta < 0) {
            max(-scrollOffsetY, delta)
        } else {
            min(totalHeight - measuredHeight - scrollOffsetY, delta)
        }
        // Scale the 2000 ms by the fraction actually travelled so speed stays constant. Height
        // 1000 DOWN gives delta 800. With 200 px left, the duration is 2000 * 200 / 800 = 500 ms
        // (integer math).
        val duration = if (delta != 0)
            (2000 * adjustedDelta / delta)
        else
            0
        scrollDirection = when {
            adjustedDelta != 0 -> if (adjustedDelta < 0) -1 else 1
            else -> 0
        }
        scroller.startScroll(0, scrollOffsetY, 0, adjustedDelta, duration)
        if (adjustedDelta != 0) {
            if (!awakenScrollBars(duration)) {
                invalidate()
            }
        }
    }

    private fun releaseEdgeEffects() {
        isEdgeEffectBottomActive = false
        isEdgeEffectTopActive = false
        edgeEffectTop.onRelease()
        edgeEffectBottom.onRelease()
    }

    fun setData(
        chapterTitleCs: String,
        chapterTitleRu: String,
        chapterText: List<Line>,
        chapterFilter: ChapterFilter,
        scrollRatio: Float,
        callback: FragmentCommunicationCallback
    ) {
        communicationCallback = callback
        options = OptionsManager.getReaderSettings(context)
        // Hyphenate mode 2 is the only value that turns the boolean option on.
        hyphenatorCs = CsHyphenator(options.fontHyphenateModeCs == 2)
        hyphenatorRu = RuHyphenator(options.fontHyphenateModeRu == 2)
        this.chapterTitleCs = chapterTitleCs
        this.chapterTitleRu = chapterTitleRu
        // apply mutates and returns the caller's own Line objects, so isGhost is set on the
        // passed-in list's items too. The filter is checked with 1-based line numbers.
        this.chapterText = chapterText.mapIndexed { index, line ->
            line.apply { isGhost = !chapterFilter.check(index + 1) }
        }
        storedScrollRatioY = scrollRatio
        isEditModeCs = false
        isEditModeRu = false
        isDictMode = false
        textSelectionCs = TextSelection()
        textSelectionRu = TextSelection()
        paintCs.typeface = options.fontCs
        setBackgroundColor(options.colorBackground)
        // Forces the layout to be rebuilt for the new chapter on the next pass.
        isMeasurementChanged = true
        // Stops any scroll still running from the previous chapter so it does not overwrite the
        // new position.
        scroller.abortAnimation()
        invalidate()
    }

    fun finishEditMode() {
        isEditModeCs = false
        isEditModeRu = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Raise the flag only on a real size change, so repeated measure passes do not force a
        // rebuild.
        if (width != canvasWidth || height != canvasHeight) {
            canvasWidth = width
            canvasHeight = height
            isMeasurementChanged = true
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keep the relative position so it can be restored after the new size changes totalHeight.
        storedScrollRatioY = scrollRatio
        isMeasurementChanged = true
    }

    interface FragmentCommunicationCallback {
        fun isFullScreen(): Boolean
        fun switchFullScreen(isFull: Boolean)
        fun onEditModeStarted(isCs: Boolean)
        fun searchDictWord(word: String)
        fun showFavorite(coords: String, comment: String)
        fun showParallels(line: Int, parallel: Array<String>)
        fun canGoToEditMode(): Boolean
    }

    enum class ScrollDirection(val multiplier: Int) {
        NONE(0),
        UP(-1),
        DOWN(1)
    }

}
