package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.util.Hyphenator
import org.tormetec.bibcs4.util.duration

/**
 * Custom view for drawing reader page (one chapter): two languages and formatting info
 */
class ReaderPageView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Enum holding possible interaction modes (styles) of selecting CS text
     */
    enum class IFMode { PLAIN, SET_WORD, MOVE_START, MOVE_END }

    /**
     * Enum for scroll direction
     */
    enum class ScrollDirection(val multiplier: Int) { NONE(0), UP(-1), DOWN(1) }

    /**
     * Interface for type-safe communication between [ReaderPageView] and the hosting fragment
     */
    interface FragmentCommunicationCallback {
        fun switchFullScreen(isFull: Boolean)
        fun isFullScreen(): Boolean
        /**
         * line is 1-based.
         */
        fun showParallels(line: Int, parallel: Array<String>)
        fun showFavorite(coords: String, comment: String)
        fun searchDictWord(word: String)
        fun canGoToEditMode(): Boolean
        fun onEditModeStarted(isCs: Boolean)
    }

    /**
     * Set by the host. onDown checks isInitialized before reading it.
     */
    private lateinit var options: ReaderSettings

    private var isMeasurementChanged = false
    private var hyphenatorCs: Hyphenator? = null
    private var hyphenatorRu: Hyphenator? = null
    /**
     * Scanned with contains() on every press and tap when favorites are shown.
     */
    var chapterFavorites: Set<Favorite> = emptySet()
    private lateinit var communicationCallback: FragmentCommunicationCallback

    private val colorPrimary: Int
    private val colorAccent: Int

    private val dragScrollThreshold: Float
    private val paddingVert: Float
    private val paddingHorz: Float

    private val scroller: OverScroller

    private val paintCs: Paint
    private val paintRu: Paint
    private val paintSelection: Paint
    private val paintPressed: Paint
    private val paintFavorites: Paint

    private var isDictWordPressed: Boolean = false

    private var isEditModeCs: Boolean = false
    private var isEditModeRu: Boolean = false

    private var chapterTitleCs: String = ""
    private var chapterTitleRu: String = ""

    private var csPresent: Boolean = false
    private var ruPresent: Boolean = false
    private var parPresent: Boolean = false

    private var csTextOffsetX = 0F
    private var ruTextOffsetX = 0F
    private var ruTextOffsetY = 0F
    private var parLeftOffsetX = 0F
    private var parRightOffsetX = 0F
    private var parOffsetY = 0F

    private var chapterText: List<Line> = emptyList()

    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    private var storedScrollRatioY = -1F
    private var scrollOffsetY = 0
    private var scrollDirection = 0

    private var lineOrdinates = SparseArray<Float>()
    private var wrapCoordsCs = SparseArray<SparseBooleanArray>()
    private var wrapCoordsRu = SparseArray<SparseBooleanArray>()
    private var spaceWidthsCs = SparseArray<SparseArray<Float>>()
    private var spaceWidthsRu = SparseArray<SparseArray<Float>>()

    private var totalHeight = 1

    private val dpi: Int
    /**
     * -1 while no line with parallels is pressed.
     */
    private var pressedParallelLine: Int = -1
    /**
     * -1 while no favorite is pressed.
     */
    private var pressedFavoriteId: Long = -1

    private val selectionHandleStart: SelectionHandle
    private val selectionHandleEnd: SelectionHandle
    private var selectionHandleDragStartPoint: PointF? = null
    private var isStartHandleTouched = false
    private var isEndHandleTouched = false
    private var textSelectionCs: TextSelection? = null
    private var textSelectionRu: TextSelection? = null

    private val edgeEffectTop: EdgeEffect
    private val edgeEffectBottom: EdgeEffect
    private var isEdgeEffectTopActive: Boolean = false
    private var isEdgeEffectBottomActive: Boolean = false

    private val gestureDetector: GestureDetector

    init {
        dpi = resources.displayMetrics.densityDpi
        colorPrimary = TypedValue().let {
            context.theme.resolveAttribute(R.attr.colorPrimary, it, true)
            it.data
        }
        colorAccent = TypedValue().let {
            context.theme.resolveAttribute(R.attr.colorAccent, it, true)
            it.data
        }
        // Padding values are dp converted to pixels, e.g. 5 dp at 320 dpi is 5 * 320 / 160 = 10
        // px.
        paddingHorz = 5F * dpi / DisplayMetrics.DENSITY_DEFAULT
        paddingVert = 8F * dpi / DisplayMetrics.DENSITY_DEFAULT
        dragScrollThreshold = 48F * dpi / DisplayMetrics.DENSITY_DEFAULT
        scroller = OverScroller(context)
        paintCs = generatePaint()
        paintRu = generatePaint()
        paintSelection = generatePaint().apply {
            // Alpha 143 of 255, so the selection stays see-through over the text.
            color = ColorUtils.setAlphaComponent(colorAccent, 0b1000_1111)
            style = Paint.Style.FILL
        }
        paintPressed = generatePaint().apply {
            // Alpha 150 of 255 for the pressed highlight.
            color = ColorUtils.setAlphaComponent(colorPrimary, 0b1001_0110)
            style = Paint.Style.FILL
        }
        paintFavorites = generatePaint().apply {
            color = TypedValue().let {
                context.theme.resolveAttribute(R.attr.colorFavorites, it, true)
                it.data
            }
            style = Paint.Style.FILL
        }
        // The handle drawable must be a GradientDrawable, or this cast throws. It is tinted with
        // the accent color.
        selectionHandleStart = SelectionHandle(ContextCompat.getDrawable(context, R.drawable.text_selection_handle_left)!!.apply {
            (this as GradientDrawable).setColor(colorAccent)
        })
        selectionHandleEnd = SelectionHandle(ContextCompat.getDrawable(context, R.drawable.text_selection_handle_right)!!.apply {
            (this as GradientDrawable).setColor(colorAccent)
        })
        edgeEffectTop = EdgeEffect(context)
        edgeEffectBottom = EdgeEffect(context)
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onDown(e: MotionEvent): Boolean {
                releaseEdgeEffects()
                // Stop any running fling at once, so a finger landing on moving text holds it
                // still before the tap or scroll is handled.
                scroller.forceFinished(true) //Stop scrolling animation immediately!
                // Touches can arrive before settings are assigned, and every branch below reads
                // them.
                if (::options.isInitialized) {
                    if (!isEditModeCs && !isEditModeRu) {
                        when {
                            isDictMode -> {
                                val item = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD)
                                // Only a letter counts as a word press; punctuation, quotes,
                                // dashes, bullets and whitespace under the finger are ignored.
                                // item.x is the line index and item.y the character index in its
                                // CS text.
                                if (item != null && "!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t ".all { it != chapterText[item.x].csText[item.y] }) {
                                    isDictWordPressed = true
                                    invalidate()
                                }
                            }
                            options.showParallel && e.x >= parLeftOffsetX && e.x < parRightOffsetX -> {
                                // The parallel column is drawn parOffsetY lower than the text, so
                                // that shift is taken off before finding the line. Lines outside
                                // the chapter give null.
                                val line = getLineByY(e.y + scrollOffsetY - parOffsetY).takeIf { it in chapterText.indices }
                                // A line only has parallels when its array is non-empty and the
                                // first entry is not blank.
                                if (line != null && chapterText[line].parallel.run { isNotEmpty() && get(0).isNotEmpty() }) {
                                    pressedParallelLine = line
                                    invalidate()
                                }
                            }
                            options.showFavorites && chapterFavorites.isNotEmpty() -> {
                                val coords = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.PLAIN)
                                if (coords != null) {
                                    // If favorites overlap, the first one in the set's iteration
                                    // order gets the highlight.
                                    val favorite = chapterFavorites.asSequence().filter { it.contains(coords) }.firstOrNull()
                                    if (favorite != null) {
                                        pressedFavoriteId = favorite.id
                                        invalidate()
                                    }
                                }
                            }
                        }
                    } else {
                        //Notify that handle usage has to start otherwise subsequent onScroll calls will ruin it
                        when {
                            // Handles are tested in content coordinates, so the scroll offset is
                            // added to the touch Y.
                            selectionHandleStart.contains(e.x.roundToInt(), (e.y + scrollOffsetY).roundToInt()) -> {
                                isStartHandleTouched = true
                                selectionHandleDragStartPoint = PointF(e.x, e.y + scrollOffsetY)
                            }
                            selectionHandleEnd.contains(e.x.roundToInt(), (e.y + scrollOffsetY).roundToInt()) -> {
                                isEndHandleTouched = true
                                selectionHandleDragStartPoint = PointF(e.x, e.y + scrollOffsetY)
                            }
                        }
                    }
                }
                return true
            }

            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Since && binds tighter than ||, this scrolls unless a selection is being edited
                // and one of its handles is held.
                if (!isEditModeCs && !isEditModeRu || !isStartHandleTouched && !isEndHandleTouched) {
                    resetTouchFeedback()
                    // distanceY is positive when the finger moves up, which moves the content
                    // down. Fractions of a pixel are dropped.
                    scrollOffsetY += distanceY.toInt()
                    if (scrollOffsetY > totalHeight - measuredHeight) {
                        // The pull is given as a fraction of the view height, e.g. a 30 px step in
                        // a 1000 px view pulls by 0.03.
                        edgeEffectBottom.onPull(distanceY / measuredHeight)
                        isEdgeEffectBottomActive = true
                    }
                    if (scrollOffsetY < 0) {
                        edgeEffectTop.onPull(distanceY / measuredHeight)
                        isEdgeEffectTopActive = true
                    }
                    // awakenScrollBars invalidates by itself when it returns true, so a redraw is
                    // only requested otherwise.
                    if (!awakenScrollBars(scroller.duration)) {
                        invalidate()
                    }
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // Long press does nothing while a handle is being dragged or a dictionary lookup
                // is pending.
                if (!isStartHandleTouched && !isEndHandleTouched && !isDictMode) {
                    releaseEdgeEffects()
                    if (!isEditModeCs && !isEditModeRu) {
                        if (options.showParallel && e.x >= parLeftOffsetX && e.x < parRightOffsetX) {
                            getLineByY(e.y + scrollOffsetY - parOffsetY)
                                    .takeIf { it in chapterText.indices }
                                    ?.takeIf { chapterText[it].parallel.run { isNotEmpty() && get(0).isNotEmpty() } }
                                    ?.let { line ->
                                        communicationCallback.showParallels(line + 1, chapterText[line].parallel)
                                        resetTouchFeedback()
                                    }
                        }
                        // CS text is tried before Russian. canGoToEditMode is only asked once a
                        // word was hit.
                        if (getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD) != null && communicationCallback.canGoToEditMode()) {
                            isEditModeCs = true
                            communicationCallback.onEditModeStarted(isCs = true)
                            resetTouchFeedback()
                        } else if (getRuItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD) != null && communicationCallback.canGoToEditMode()) {
                            isEditModeRu = true
                            communicationCallback.onEditModeStarted(isCs = false)
                            resetTouchFeedback()
                        }
                    }
                }
            }

            // Double tap only leaves full screen and never enters it.
            override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
                if (communicationCallback.isFullScreen()) {
                    communicationCallback.switchFullScreen(isFull = false)
                }
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // If we are NOT in edit mode
                if (!isEditModeCs && !isEditModeRu) {
                    // Cleared when a favorite comment is shown, so the same tap does not also page
                    // the text.
                    var fullScreenScroll = true
                    if (isDictMode) {
                        val item = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD)
                        if (item != null && "!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t ".all { it != chapterText[item.x].csText[item.y] }) {
                            communicationCallback.searchDictWord(getSelectedText(false))
                            // Dictionary mode ends after one successful lookup.
                            isDictMode = false
                        }
                    } else if (options.showParallel && e.x >= parLeftOffsetX && e.x < parRightOffsetX) {
                        val line = getLineByY(e.y + scrollOffsetY - parOffsetY).takeIf { it in chapterText.indices }
                        if (line != null && chapterText[line].parallel.run { isNotEmpty() && get(0).isNotEmpty() }) {
                            communicationCallback.showParallels(line + 1, chapterText[line].parallel)
                            resetTouchFeedback()
                        }
                    } else if (options.showFavorites && chapterFavorites.isNotEmpty()) {
                        val coords = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.PLAIN)
                        if (coords != null) {
                            chapterFavorites
                                .asSequence()
                                .filter { it.contains(coords) }
                                .filter { it.comment.isNotEmpty() }
                                .firstOrNull()
                                ?.let { favorite ->
                                    communicationCallback.showFavorite(favorite.coords, favorite.comment)
                                    fullScreenScroll = false
                                }
                        }
                    }
                    if (communicationCallback.isFullScreen() && fullScreenScroll) {
                        // Portrait uses the top and bottom fifth of the screen, landscape the top
                        // and bottom quarter. With a 2000 px tall portrait view, taps above 400 px
                        // page up, taps below 1600 px page down, and taps in the middle do not
                        // scroll.
                        val tolerance = if (canvasHeight > canvasWidth) 5 else 4
                        smoothScroll(
                                when {
                                    e.y < canvasHeight / tolerance -> ScrollDirection.UP
                                    e.y > canvasHeight - canvasHeight / tolerance -> ScrollDirection.DOWN
                                    else -> ScrollDirection.NONE
                                })
                    }
                }
                // Pressed highlights are cleared after every tap, in edit mode too.
                resetTouchFeedback()
                return true
            }

            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (!isEditModeCs && !isEditModeRu || !isStartHandleTouched && !isEndHandleTouched) {
                    resetTouchFeedback()
                    releaseEdgeEffects()
                    // Only the sign is kept: 1 when the finger flings downward, -1 otherwise.
                    scrollDirection = if (velocityY > 0) 1 else -1
                    // Velocity is negated because the offset grows opposite to the finger. X
                    // limits are zero, so the fling is vertical only and stays within
                    // 0..totalHeight - measuredHeight.
                    scroller.fling(0, scrollOffsetY, 0, -velocityY.toInt(), 0, 0,
                            0, totalHeight - measuredHeight)
                    if (!awakenScrollBars(scroller.duration)) {
                        invalidate()
                    }
                }
                return true
            }
        })
        // Only a vertical scroll bar is shown, matching the vertical-only scrolling.
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = false
    }
}
