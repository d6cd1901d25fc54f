/*
 * Lays out and draws one chapter of verses as a scrollable custom view. Church Slavonic and
 * Russian text appear in one or two columns, with a column of parallel references, line numbers
 * and highlights. Touches become scrolling, taps, word lookups and two-handle text selection.
 * setData stores the lines and settings and flags the layout as stale; the next onDraw runs
 * calculate, whose per-line ordinates, wrap positions and justified space widths are copied into
 * fields. Painting, hit testing in getCsItemAt and getRuItemAt, and handle placement all read
 * those fields, so each change of text, settings or size needs a draw before they are valid again.
 * Scroll position is a plain pixel offset driven by a GestureDetector and an OverScroller, and it
 * survives recreation in InstanceState as a fraction of the total height.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Parcel
import android.os.Parcelable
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
import androidx.core.view.ViewCompat
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import indexer.CsEncode
import org.tormetec.bibcs4.R
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection
import org.tormetec.bibcs4.util.CsHyphenator
import org.tormetec.bibcs4.util.Hyphenator
import org.tormetec.bibcs4.util.OptionsManager
import org.tormetec.bibcs4.util.RuHyphenator
import org.tormetec.bibcs4.util.duration

/**
 * Pattern of pericope marks in text
 */
private const val PERICOPE = "\\(За\\?.*?\\.\\) "

/**
 * Sign used to hyphenate text
 */
private const val HYPHENATOR = "-"

/**
 * Coefficient applied to text size when shrinking
 */
private const val COEF_SPACE_SHRINK = 0.8f

/**
 * Coefficient for the scroll distance
 */
private const val COEF_SCROLL_DISTANCE = 0.8f

/**
 * Multiplies size of parallels by this coefficient
 */
private const val COEF_SIZE_PARALLEL = 0.85f

/**
 * Size coefficient for numbers
 */
private const val COEF_SIZE_NUMBER = 0.9f

/**
 * Size coefficient for titles
 */
private const val COEF_SIZE_TITLE = 1.2f

/**
 * Interline coefficient for parallels
 */
private const val COEF_INTERLINE_PAR = 1.2f

/**
 * Interline coefficient for RU text
 */
private const val COEF_INTERLINE_RU = 2.0f

/**
 * Interline coefficient for CS text
 */
private const val COEF_INTERLINE_CS = 1.75f

/**
 * Custom view for drawing reader page (one chapter): two languages and formatting info
 *
 * Draws one chapter page: optional title, line numbers, Cs and Ru text with precomputed wraps and
 * space widths, a parallel text column, and selection, dictionary and favorite highlights.
 *
 * Custom View holding one chapter of lines; maps touch coordinates to characters and positions the
 * two selection handles from the same layout data.
 */
class ReaderPageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    /**
     * Enum holding possible interaction modes (styles) of selecting CS text
     *
     * PLAIN only locates a character; SET_WORD moves both handles to word bounds; MOVE_START and
     * MOVE_END move one handle each.
     */
    enum class IFMode {
        /**
         * PLAIN is used for favorite hit tests: the hit character is returned without touching
         * either handle or the selection.
         */
        PLAIN,
        /**
         * SET_WORD is used on long press and in dictionary mode; it expands the hit to the
         * enclosing word, bounded by CsEncode.DELIMITERS, and places both handles there.
         */
        SET_WORD,
        /** Marker for start selection handle move mode */
        MOVE_START,
        /** Marker for end selection handle move mode */
        MOVE_END
    }

    /**
     * Enum for scroll direction.
     * The multiplier gives the sign of a scroll step. For example, a step of 10 becomes -10 for
     * UP, +10 for DOWN and 0 for NONE.
     */
    enum class ScrollDirection(val multiplier: Int) { NONE(0), UP(-1), DOWN(1) }

    /**
     * Interface for type-safe communication between [ReaderPageView] and the hosting fragment
     */
    interface FragmentCommunicationCallback {
        /**
         * Called with false on a double tap while full screen is on; the view itself never asks to
         * enter full screen.
         */
        fun switchFullScreen(isFull: Boolean)
        /**
         * Queried on single and double taps; in full screen, taps near the top or bottom edge page
         * the text.
         */
        fun isFullScreen(): Boolean
        /**
         * Receives the 1-based verse number and that verse's parallel references after a tap or
         * long press on the parallel column.
         */
        fun showParallels(line: Int, parallel: Array<String>)
        /**
         * Receives the favorite's coords and comment; called only for a tapped favorite whose
         * comment is not empty.
         */
        fun showFavorite(coords: String, comment: String)
        /**
         * Receives the word under the tap in dictionary mode, as returned by getSelectedText after
         * getCsItemAt moved the Cs selection onto that word.
         */
        fun searchDictWord(word: String)
        /**
         * Asked before a long press switches to Cs or Ru edit mode; returning false keeps the view
         * in reading mode.
         */
        fun canGoToEditMode(): Boolean
        /**
         * Called right after the view enters edit mode, with true for the Cs column and false for
         * the Ru column.
         */
        fun onEditModeStarted(isCs: Boolean)
    }

    /**
     * Reader settings loaded in setData; until then most methods return early through the
     * isInitialized check, and touch handlers ignore taps.
     */
    private lateinit var options: ReaderSettings

    /**
     * Set whenever text, settings, size or restored state change; onDraw then rebuilds the layout
     * with calculate and clears it. Hit tests read the previous layout until that draw happens.
     */
    private var isMeasurementChanged = false
    /**
     * Church Slavonic text hyphenator
     */
    private lateinit var hyphenatorCs: Hyphenator
    /**
     * Russian text hyphenator
     */
    private lateinit var hyphenatorRu: Hyphenator
    /**
     * Favorites of the shown chapter, tested per character with Favorite.contains(line, index),
     * both when painting highlights and when resolving taps.
     */
    private var chapterFavorites: Set<Favorite> = emptySet()
    /**
     * Set only by setData, so callback use must come after options is initialized; the handlers
     * check options first for that reason.
     */
    private lateinit var communicationCallback: FragmentCommunicationCallback

    /**
     * Theme colors resolved once in init; the accent tints the selection fill and both handle
     * drawables, the primary tints the pressed parallel cell.
     */
    private val colorPrimary: Int
    private val colorAccent: Int

    /**
     * Height of the band at the top and bottom edge (48dp) in which dragging a selection handle
     * scrolls the page; see onTouchEvent.
     */
    private val dragScrollThreshold: Float
    /**
     * Vertical padding (8dp) added below the last verse in calculate.
     */
    private val paddingVert: Float
    /**
     * Horizontal padding (5dp) used around line numbers, between columns and around the parallel
     * column.
     */
    private val paddingHorz: Float

    /**
     * Drives fling and smoothScroll animations; its currY is copied into scrollOffsetY in
     * computeScroll and onDraw.
     */
    private val scroller: OverScroller

    /**paint object for Cs text drawing*/
    private val paintCs: Paint
    /**paint object for Ru text drawing*/
    private val paintRu: Paint
    /**paint object for selected text drawing*/
    private val paintSelection: Paint
    /**paint object for pressed parallel line drawing*/
    private val paintPressed: Paint
    /** object for painting favorite selections **/
    private val paintFavorites: Paint

    /**
     * True while a finger is down on a word in dictionary mode, so the Cs selection set by
     * getCsItemAt is painted as press feedback.
     */
    private var isDictWordPressed: Boolean = false

    /**
     * In dictionary mode Cs letters are underlined in the dictionary color and a tap looks the
     * tapped word up. Changing the value clears the pressed word and redraws; assigning the same
     * value does nothing.
     */
    var isDictMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                isDictWordPressed = false
                invalidate()
            }
        }

    /**
     * onLongPress sets at most one of these, and setData and finishEditMode clear both. The one
     * that is set decides which TextSelection and which hit-test method the handle drag uses.
     */
    private var isEditModeCs: Boolean = false
    private var isEditModeRu: Boolean = false

    /**a placeholder with current page's title text (Cs)*/
    private var chapterTitleCs: String = ""
    /**a placeholder with current page's title text (Ru)*/
    private var chapterTitleRu: String = ""

    /**a value determining if the Cs text is present*/
    private var csPresent: Boolean = false
    /**
     * True when Ru text is enabled and every line has non-blank Ru text; recomputed in calculate.
     */
    private var ruPresent: Boolean = false
    /**a value determining if parallel texts are present*/
    private var parPresent: Boolean = false

    /**the offset for the Cs text painting*/
    private var csTextOffsetX = 0F
    //Offsets for the Ru text painting
    private var ruTextOffsetX = 0F
    /**
     * Vertical shift of Ru baselines so they line up with the Cs baselines of the same row:
     * fontSizeCs minus fontSizeRu when Cs is present, else zero.
     */
    private var ruTextOffsetY = 0F
    /**the horizontal bounds of the parallel text block calculated*/
    private var parLeftOffsetX = 0F
    /**
     * Right edge of the parallel column; taps with x in [parLeftOffsetX, parRightOffsetX) count as
     * parallel taps.
     */
    private var parRightOffsetX = 0F
    /**the vertical offset of the parallel text calculated*/
    private var parOffsetY = 0F

    /**a placeholder with current page's text*/
    private var chapterText: List<Line> = emptyList()

    /**
     * Last measured size from onMeasure, used for smoothScroll distances and for the tap zones in
     * full-screen mode.
     */
    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    /**
     * Scroll position to restore, as a fraction of totalHeight; values not above zero mean nothing
     * to restore, and onDraw sets it back to -1 after use.
     */
    private var storedScrollRatioY = -1F
    /**
     * Distance in pixels from the top of the content to the top of the view. Gestures may push it
     * outside 0..totalHeight-measuredHeight for the over-scroll glow; drawing and scroll bars read
     * offsetInsideOfBounds.
     */
    private var scrollOffsetY = 0
    /**
     * Sign of the last fling or smooth scroll (-1, 0 or 1), read by computeScroll to pick which
     * edge absorbs the over-scroll.
     */
    private var scrollDirection = 0

    /**ordinates (y) of the lines on the page*/
    private var lineOrdinates = SparseArray<Float>()
    /**coordinates for word wraps (index after the last char) on the page, true where a hyphen is drawn (Cs)*/
    private var wrapCoordsCs = SparseArray<SparseBooleanArray>()
    /**coordinates for word wraps (index after the last char) on the page, true where a hyphen is drawn (Ru)*/
    private var wrapCoordsRu = SparseArray<SparseBooleanArray>()
    /**stores alignment values for Cs whitespaces*/
    private var spaceWidthsCs = SparseArray<SparseArray<Float>>()
    /**stores alignment values for Ru whitespaces*/
    private var spaceWidthsRu = SparseArray<SparseArray<Float>>()

    /**
     * Height of the whole laid-out chapter; after a layout it is never below measuredHeight, so
     * the maximum scroll offset is not negative.
     */
    private var totalHeight = 0

    private val dpi: Int
    /**
     * Index of the verse whose parallel cell is pressed, or -1; painted as a filled rectangle in
     * the parallel column.
     */
    private var pressedParallelLine: Int = -1
    /**
     * Id of the favorite under the finger, or -1; its region is painted a second time over the
     * other favorites.
     */
    private var pressedFavoriteId: Long = -1

    /**two handles enclosing selected area*/
    private val selectionHandleStart: SelectionHandle
    private val selectionHandleEnd: SelectionHandle
    /**
     * Content-space point (y includes scrollOffsetY) from which the current handle drag is
     * measured; it moves forward each time the handle jumps to a new character and is cleared by
     * resetTouchFeedback.
     */
    private var selectionHandleDragStartPoint: PointF? = null
    /**
     * Set in onDown when the touch lands on a handle; while set, onScroll and onFling leave the
     * page alone and ACTION_MOVE moves the handle instead.
     */
    private var isStartHandleTouched = false
    private var isEndHandleTouched = false
    /**current Cs text selection (in Cs edit mode)*/
    private var textSelectionCs: TextSelection? = null
    /**current Ru text selection (in Ru edit mode)*/
    private var textSelectionRu: TextSelection? = null

    /**
     * Over-scroll glows: pulled by onScroll past either end, fed velocity by computeScroll and
     * onDraw, and drawn in draw.
     */
    private val edgeEffectTop: EdgeEffect
    private val edgeEffectBottom: EdgeEffect
    /**
     * Guards so a glow absorbs fling velocity only once per fling; cleared by releaseEdgeEffects.
     */
    private var isEdgeEffectTopActive: Boolean = false
    private var isEdgeEffectBottomActive: Boolean = false

    /**
     * Receives every event not consumed by super.onTouchEvent; its listener implements press
     * feedback, scroll, fling, long press and taps.
     */
    private val gestureDetector: GestureDetector

    /**
     * Returns -1 before the first layout. Example: scrollOffsetY 1500 and totalHeight 6000 give
     * 0.25, which onDraw later turns back into an offset for a new layout.
     */
    fun getScrollRatio(): Float =
            if (totalHeight > 0) scrollOffsetY.toFloat() / totalHeight.toFloat() else -1f

    /**
     * Clamps scrollOffsetY into 0..totalHeight-measuredHeight without changing the field itself.
     */
    private val offsetInsideOfBounds: Int
        get() = when {
            scrollOffsetY > totalHeight - measuredHeight -> totalHeight - measuredHeight
            scrollOffsetY < 0 -> 0
            else -> scrollOffsetY
        }

    /**
     * Distance from the baseline to the bottom of Cs glyphs at the current paintCs size; callers
     * set textSize first, and it is added below the text when sizing selection boxes and placing
     * handles.
     */
    private val descentCs: Float
        get() = abs(paintCs.descent())
    /**
     * Extra height of the Ru font box beyond the text size: bottom minus top plus leading, minus
     * textSize, at the current paintRu size.
     */
    private val descentRu: Float
        get() {
            val fm = paintRu.fontMetrics
            return fm.bottom - fm.top + fm.leading - paintRu.textSize
        }

    /** Current Church Slavonic selection, available in edit mode only */
    val currentSelectionCs: TextSelection?
        get() = if (isEditModeCs) textSelectionCs else null

    /**
     * Replaces the favorites and redraws; wrapping does not depend on favorites, so no relayout is
     * flagged.
     */
    fun setChapterFavorites(favorites: Set<Favorite>) {
        chapterFavorites = favorites
        invalidate()
    }

    /**
     * Dimensions are converted from dp with densityDpi / DENSITY_DEFAULT; at 480 dpi the factor is
     * 3, giving 15px horizontal padding, 24px vertical padding and a 144px drag-scroll band.
     */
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
        paddingHorz = 5F * dpi / DisplayMetrics.DENSITY_DEFAULT
        paddingVert = 8F * dpi / DisplayMetrics.DENSITY_DEFAULT
        dragScrollThreshold = 48F * dpi / DisplayMetrics.DENSITY_DEFAULT
        scroller = OverScroller(context)
        paintCs = generatePaint()
        paintRu = generatePaint()
        // Selection and pressed fills are the accent and primary colors with partial alpha, so the
        // text under them stays visible.
        paintSelection = generatePaint().apply {
            color = ColorUtils.setAlphaComponent(colorAccent, 0b1000_1111)
            style = Paint.Style.FILL
        }
        paintPressed = generatePaint().apply {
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
        // The handle drawables are cast to GradientDrawable to tint them; the cast and the !!
        // throw at construction if the resources are missing or of another type.
        selectionHandleStart = SelectionHandle(ContextCompat.getDrawable(context, R.drawable.text_selection_handle_left)!!.apply {
            (this as GradientDrawable).setColor(colorAccent)
        })
        selectionHandleEnd = SelectionHandle(ContextCompat.getDrawable(context, R.drawable.text_selection_handle_right)!!.apply {
            (this as GradientDrawable).setColor(colorAccent)
        })
        edgeEffectTop = EdgeEffect(context)
        edgeEffectBottom = EdgeEffect(context)
        // onDown picks the feedback a press shows: in reading mode the first matching case among
        // dictionary word, parallel column and favorite is taken; in edit mode it checks whether a
        // handle was hit.
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onDown(e: MotionEvent): Boolean {
                // Any new touch stops a running fling or smooth scroll and releases the glows
                // before anything else.
                releaseEdgeEffects()
                scroller.forceFinished(true) //Stop scrolling animation immediately!
                if (::options.isInitialized) {
                    if (!isEditModeCs && !isEditModeRu) {
                        when {
                            isDictMode -> {
                                // Touch y is converted to content space by adding scrollOffsetY;
                                // every hit test in this listener does the same.
                                val item = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD)
                                // Only a letter counts: if the character under the finger is a
                                // delimiter, no word feedback is shown. SET_WORD has already moved
                                // the Cs selection to that word, which is what gets painted.
                                if (item != null && CsEncode.DELIMITERS.all { it != chapterText[item.x].csText[item.y] }) {
                                    isDictWordPressed = true
                                    invalidate()
                                }
                            }
                            options.showParallel && e.x >= parLeftOffsetX && e.x < parRightOffsetX -> {
                                // parOffsetY is subtracted because parallel text is drawn lower
                                // than the verse ordinates; the verse must exist and have a
                                // non-empty first reference.
                                val line = getLineByY(e.y + scrollOffsetY - parOffsetY).takeIf { it in chapterText.indices }
                                if (line != null && chapterText[line].parallel.run { isNotEmpty() && get(0).isNotEmpty() }) {
                                    pressedParallelLine = line
                                    invalidate()
                                }
                            }
                            options.showFavorites && chapterFavorites.isNotEmpty() -> {
                                val coords = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.PLAIN)
                                if (coords != null) {
                                    // When favorites overlap, the first one covering the pressed
                                    // character is the one shown as pressed.
                                    val favorite = chapterFavorites.asSequence().filter { it.contains(coords.x, coords.y) }.firstOrNull()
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
                            // Handle bounds are in content coordinates, so the touch point is
                            // shifted by scrollOffsetY and rounded before testing; the start
                            // handle is tried first.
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

            // Scrolls the page unless an edit mode is active and a handle is held; in that case
            // ACTION_MOVE in onTouchEvent moves the handle and this does nothing.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (!isEditModeCs && !isEditModeRu || !isStartHandleTouched && !isEndHandleTouched) {
                    resetTouchFeedback()
                    // distanceY is positive when the finger moves up, which moves the content up.
                    // The offset is not clamped here: pulling past either end feeds a glow, and
                    // ACTION_UP snaps the offset back.
                    scrollOffsetY += distanceY.toInt()
                    if (scrollOffsetY > totalHeight - measuredHeight) {
                        // The pull is a fraction of the view height; for example a 30px drag in a
                        // 1500px view pulls by 0.02.
                        edgeEffectBottom.onPull(distanceY / measuredHeight)
                        isEdgeEffectBottomActive = true
                    }
                    if (scrollOffsetY < 0) {
                        edgeEffectTop.onPull(-distanceY / measuredHeight)
                        isEdgeEffectTopActive = true
                    }
                    // awakenScrollBars returns false when it did not schedule a redraw itself, so
                    // invalidate covers that case.
                    if (!awakenScrollBars(scroller.duration)) {
                        invalidate()
                    }
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // Long press does nothing before settings are assigned, while a handle is being
                // dragged or while a dictionary lookup is pending.
                if (::options.isInitialized && !isStartHandleTouched && !isEndHandleTouched && !isDictMode) {
                    // A long press on a parallel cell opens its parallels and then still falls
                    // through to the edit-mode check below.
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
                        // Cs text is tried first and Ru only when no Cs character is under the
                        // point. SET_WORD selects the word under the finger before the mode
                        // switches, so edit mode opens with that word selected.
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

            // Any double tap leaves full-screen mode; it never enters it.
            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                if (::options.isInitialized && communicationCallback.isFullScreen()) {
                    communicationCallback.switchFullScreen(isFull = false)
                }
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // If settings are assigned and we are NOT in edit mode
                if (::options.isInitialized && !isEditModeCs && !isEditModeRu) {
                    // Stays true unless a favorite comment is shown; only then does the tap skip
                    // paging in full-screen mode.
                    var fullScreenScroll = true
                    if (isDictMode) {
                        val item = getCsItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD)
                        if (item != null && CsEncode.DELIMITERS.all { it != chapterText[item.x].csText[item.y] }) {
                            // isDictMode is still true here, so getSelectedText(false) returns the
                            // Cs word that getCsItemAt just selected; the mode is turned off after
                            // the lookup.
                            communicationCallback.searchDictWord(getSelectedText(false))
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
                            // Favorites without a comment are skipped, so tapping one shows
                            // nothing and, in full screen, still pages the text.
                            chapterFavorites
                                .asSequence()
                                .filter { it.contains(coords.x, coords.y) }
                                .filter { it.comment.isNotEmpty() }
                                .firstOrNull()
                                ?.let { favorite ->
                                    communicationCallback.showFavorite(favorite.coords, favorite.comment)
                                    fullScreenScroll = false
                                }
                        }
                    }
                    if (communicationCallback.isFullScreen() && fullScreenScroll) {
                        // The tap zone is a fifth of the height in portrait and a quarter in
                        // landscape. Example: canvasHeight 2000 in portrait pages up for y < 400
                        // and down for y > 1600; a tap between them calls smoothScroll with NONE,
                        // which only resets feedback.
                        val tolerance = if (canvasHeight > canvasWidth) 5 else 4
                        smoothScroll(
                                when {
                                    e.y < canvasHeight / tolerance -> ScrollDirection.UP
                                    e.y > canvasHeight - canvasHeight / tolerance -> ScrollDirection.DOWN
                                    else -> ScrollDirection.NONE
                                })
                    }
                }
                // Runs for every single tap, edit mode included, so press feedback and handle
                // flags never outlive the gesture.
                resetTouchFeedback()
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (!isEditModeCs && !isEditModeRu || !isStartHandleTouched && !isEndHandleTouched) {
                    resetTouchFeedback()
                    releaseEdgeEffects()
                    // A positive velocityY (finger moving down) scrolls toward the top and is
                    // recorded as 1; computeScroll reads it to pick the glow.
                    scrollDirection = if (velocityY > 0) 1 else -1
                    // Velocity is negated because the offset grows as content moves up. Bounds are
                    // 0..totalHeight-measuredHeight, so a fling stops inside the content.
                    scroller.fling(0, scrollOffsetY, 0, -velocityY.toInt(), 0, 0,
                            0, totalHeight - measuredHeight)
                    if (!awakenScrollBars(scroller.duration)) {
                        invalidate()
                    }
                }
                return true
            }
        })
        // Only the vertical bar is used; its size and position come from the computeVerticalScroll
        // overrides.
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = false
    }

    /**
     * Base paint shared by all text and fill paints; left alignment makes each x passed to
     * drawText the left edge of the glyph.
     */
    private fun generatePaint() = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
        strokeWidth = 0f // This is a hairline width
    }

    /**
     * Handles handle dragging on ACTION_MOVE and snapping back on release; everything else is left
     * to the gesture detector, which sees the event only if super.onTouchEvent returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (isStartHandleTouched || isEndHandleTouched) {
                    // While a handle is held near the top edge, each move scrolls up by how far
                    // the finger is inside the band plus one. Example: band 144px and finger at
                    // y=40 scroll up 105px, clamped at 0.
                    if (event.y < dragScrollThreshold && scrollOffsetY > 0) {
                        scrollOffsetY -= (dragScrollThreshold - event.y + 1).toInt()
                        if (scrollOffsetY < 0) {
                            scrollOffsetY = 0
                        }
                        awakenScrollBars(scroller.duration)
                        invalidate()
                    }
                    // Same for the bottom band: measuredHeight 1500, band 144 and finger at y=1450
                    // scroll down 93px, clamped at the last page.
                    if (event.y > measuredHeight - dragScrollThreshold && scrollOffsetY < totalHeight - measuredHeight) {
                        scrollOffsetY += (event.y - measuredHeight + dragScrollThreshold - 1).toInt()
                        if (scrollOffsetY > totalHeight - measuredHeight) {
                            scrollOffsetY = totalHeight - measuredHeight
                        }
                        awakenScrollBars(scroller.duration)
                        invalidate()
                    }
                }
                if (isEditModeCs && selectionHandleDragStartPoint != null) {
                    // Drag delta since the last accepted position, in content space; including
                    // scrollOffsetY keeps the delta right while the page auto-scrolls under the
                    // finger.
                    val currentDragPoint = PointF(
                        event.x - (selectionHandleDragStartPoint?.x ?: 0f),
                        event.y + scrollOffsetY - (selectionHandleDragStartPoint?.y ?: 0f)
                    )
                    // The handle moves only when the delta passes one of its drag thresholds and
                    // the probe point (handle center plus delta) hits a new allowed character;
                    // getCsItemAt updates the selection and the handle as a side effect.
                    if (isStartHandleTouched && selectionHandleStart.isThresholdBreached(
                            currentDragPoint.x,
                            currentDragPoint.y
                        ) && getCsItemAt(
                            currentDragPoint.x + selectionHandleStart.center.x,
                            currentDragPoint.y + selectionHandleStart.center.y,
                            IFMode.MOVE_START
                        ) != null
                    ) {
                        // The drag origin advances by the accepted delta, so the next threshold
                        // check is measured from the new character rather than from the touch-down
                        // point.
                        selectionHandleDragStartPoint!!.x += currentDragPoint.x
                        selectionHandleDragStartPoint!!.y += currentDragPoint.y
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
                        selectionHandleDragStartPoint!!.x += currentDragPoint.x
                        selectionHandleDragStartPoint!!.y += currentDragPoint.y
                        invalidate()
                        return true
                    }
                }
                // Ru edit mode repeats the same logic with getRuItemAt and the Ru selection.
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
                        selectionHandleDragStartPoint!!.x += currentDragPoint.x
                        selectionHandleDragStartPoint!!.y += currentDragPoint.y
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
                        selectionHandleDragStartPoint!!.x += currentDragPoint.x
                        selectionHandleDragStartPoint!!.y += currentDragPoint.y
                        invalidate()
                        return true
                    }
                }
            }
            // On release the glows are released, feedback is cleared and any over-scroll is
            // clamped into range; the event still reaches the gesture detector, so taps and flings
            // are recognized afterwards.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                releaseEdgeEffects()
                resetTouchFeedback()
                scrollOffsetY = offsetInsideOfBounds
                ViewCompat.postInvalidateOnAnimation(this)
            }
        }

        // The || short-circuits: if super.onTouchEvent consumes the event, the gesture detector
        // never sees it.
        return super.onTouchEvent(event) || gestureDetector.onTouchEvent(event)
    }

    /**
     * Clears every kind of press feedback and handle drag state and redraws; most gestures call
     * it, so only one kind of feedback shows at a time.
     */
    private fun resetTouchFeedback() {
        pressedParallelLine = -1
        pressedFavoriteId = -1L
        isDictWordPressed = false
        isStartHandleTouched = false
        isEndHandleTouched = false
        selectionHandleDragStartPoint = null
        invalidate()
    }

    /**
     * Extent, offset and range are all in pixels, so the scroll bar thumb covers measuredHeight /
     * totalHeight of the track.
     */
    override fun computeVerticalScrollExtent(): Int = measuredHeight

    override fun computeVerticalScrollOffset(): Int = offsetInsideOfBounds

    override fun computeVerticalScrollRange(): Int = totalHeight

    /**
     * Runs during drawing while an animation is active: copies the scroller position and, on the
     * first over-scroll in the current direction, hands the scroller's velocity to the matching
     * glow.
     */
    override fun computeScroll() {
        super.computeScroll()
        var result = false
        if (scroller.computeScrollOffset()) {
            scrollOffsetY = scroller.currY
            if (scroller.isOverScrolled) {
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
        // Redraws are requested until the scroller finishes, plus once more when a glow has just
        // absorbed velocity, so it gets drawn.
        if (!scroller.isFinished || result) {
            // Keep on drawing until the animation has finished.
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Scrolls by 80% of the view height in the given direction, clamped to the content. Example:
     * canvasHeight 1000 gives delta 800; if only 200px remain, adjustedDelta is 200 and the
     * duration drops from 2000ms to 500ms, keeping the same speed.
     */
    fun smoothScroll(direction: ScrollDirection) {
        resetTouchFeedback()
        releaseEdgeEffects()
        val delta = (canvasHeight * COEF_SCROLL_DISTANCE * direction.multiplier).toInt()
        val adjustedDelta: Int = if (delta < 0) {
            max(-scrollOffsetY, delta)
        } else {
            min(totalHeight - measuredHeight - scrollOffsetY, delta)
        }
        // The duration scales with the clamped distance; with NONE both are zero, and startScroll
        // runs a scroll of zero length.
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

    /**
     * Resets the absorb guards and lets both glows fade; called at the start of each new gesture
     * and scroll.
     */
    private fun releaseEdgeEffects() {
        isEdgeEffectBottomActive = false
        isEdgeEffectTopActive = false
        edgeEffectTop.onRelease()
        edgeEffectBottom.onRelease()
    }

    /**
     * Must run before the view does anything else: it sets the callback and the settings that
     * every other method checks. It also resets edit and dictionary modes, gives both languages an
     * empty selection and defers layout to the next onDraw.
     */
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
        // Hyphenators are rebuilt on each call so a changed mode takes effect; mode 2 is passed on
        // as a flag, and in calculate any mode above 0 turns hyphenation on.
        hyphenatorCs = CsHyphenator(options.fontHyphenateModeCs == 2)
        hyphenatorRu = RuHyphenator(options.fontHyphenateModeRu == 2)
        this.chapterTitleCs = chapterTitleCs
        this.chapterTitleRu = chapterTitleRu
        // Marks each Line in place as a ghost when the filter rejects its 1-based number; apply
        // returns the same objects, so callers holding them see the flag too.
        this.chapterText = chapterText.mapIndexed { index, line ->
            line.apply { isGhost = !chapterFilter.check(index + 1) }
        }
        // The ratio is applied after the next layout; a value not above zero keeps the offset
        // chosen by calculate.
        storedScrollRatioY = scrollRatio
        isEditModeCs = false
        isEditModeRu = false
        isDictMode = false
        textSelectionCs = TextSelection()
        textSelectionRu = TextSelection()
        paintCs.typeface = options.fontCs
        setBackgroundColor(options.colorBackground)
        isMeasurementChanged = true
        // A fling still running from the previous chapter is stopped so it cannot move the new
        // text.
        scroller.abortAnimation()
        invalidate()
    }

    fun finishEditMode() {
        isEditModeCs = false
        isEditModeRu = false
        invalidate()
    }

    /**
     * A new layout is flagged only when the size really changed, so repeated measure passes do not
     * force calculate.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        if (width != canvasWidth || height != canvasHeight) {
            canvasWidth = width
            canvasHeight = height
            isMeasurementChanged = true
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The ratio is taken from the old layout before relayout, so the reader stays at the same
        // relative place after rotation or resize.
        storedScrollRatioY = getScrollRatio()
        isMeasurementChanged = true
    }

    /**
     * Get Char position on particular (x,y) coords in the View
     *
     * @param x    x-coordinate in the View
     * @param y    y-coordinate in the View
     * @param mode defines which selection handles are updated for the found position
     * @return instance of Point class point.x = Line number, point.y = Position number in the line or null if no coords matched
     */
    @Suppress("ConvertTwoComparisonsToRangeCheck")
    fun getCsItemAt(x: Float, y: Float, mode: IFMode): Point? {
        // A finished layout is needed: with justification on, an empty spaceWidthsCs means
        // calculate has not run yet.
        if (this::options.isInitialized && (!options.fontAlignWidthCs || spaceWidthsCs.size() != 0)) {
            // textSize is set here because painting and layout leave paintCs at other sizes, for
            // titles and numbers.
            paintCs.textSize = options.fontSizeCs
            val textHeight = paintCs.textSize
            val lineWidth = options.fontSpacingCs * textHeight
            // Gap allowed when a handle drags across to the neighbouring verse; used as its
            // vertical threshold.
            val selectionRadius = paintCs.textSize * COEF_INTERLINE_CS
            val selectionTextOffset = descentCs
            val hyphenWidth = paintCs.measureText(HYPHENATOR)
            // Finds the verse whose band [ordinate, next ordinate) contains y. Hidden ghost lines
            // have bands of zero height and are never hit; a y above the first ordinate or at or
            // below the last matches nothing.
            val lineIndex = (0 until max(0, lineOrdinates.size() - 1)).firstOrNull {
                y >= lineOrdinates.valueAt(it) && y < lineOrdinates.valueAt(it + 1)
            }
            val lineNumber = if (lineIndex != null) lineOrdinates.keyAt(lineIndex) else -1
            if (lineNumber in 0 until chapterText.size) {
                var char = 0.0f
                // The pericope mark is rewritten exactly as calculate does, so indices and widths
                // match the stored wrap positions. The match loses its opening parenthesis and its
                // closing parenthesis and space, underscores become spaces, and one space is
                // appended, so the text gets two characters shorter.
                val text = StringBuilder(chapterText[lineNumber].csText)
                val matcher = Pattern.compile(PERICOPE).matcher(text)
                if (matcher.find()) {
                    val replacement = "${text.substring(matcher.start() + 1, matcher.end() - 2).replace('_', ' ')} "
                    text.replace(matcher.start(), matcher.end(), replacement)
                }
                val textArray = text.toString()
                val size = textArray.length
                val wrapArray = wrapCoordsCs.get(lineNumber)
                if (wrapArray != null && (!options.fontAlignWidthCs || spaceWidthsCs.size() != 0)) {
                    // Widths come from the paint, then spaces get the justified width of their
                    // row, so x positions match what paintChapterText drew.
                    val charWidths = FloatArray(size, { _ -> 0.0f })
                    paintCs.getTextWidths(textArray, charWidths)
                    if (options.fontAlignWidthCs) {
                        val spaceWidthsArray = spaceWidthsCs.get(lineNumber)
                        if (spaceWidthsArray != null) {
                            // Each row's space width is stored at the index where that row starts,
                            // so walking the characters switches widths at row boundaries.
                            var spaceWidth = paintCs.measureText(" ")
                            (0 until size).forEach { i ->
                                if (spaceWidthsArray.indexOfKey(i) >= 0) {
                                    spaceWidth = spaceWidthsArray.get(i)
                                }
                                if (textArray[i] == ' ') {
                                    charWidths[i] = spaceWidth
                                }
                            }
                        } else {
                            return null
                        }
                    }
                    // Row inside the verse, from the distance below the verse's ordinate. Example:
                    // ordinate 400, lineWidth 36 and y=450 give row 1; a row past the last wrap is
                    // rejected.
                    val row = ((y - lineOrdinates.get(lineNumber)) / lineWidth).toInt()
                    if (row > wrapArray.size()) {
                        return null
                    }
                    val top = lineOrdinates.get(lineNumber) + row * lineWidth
                    // Rows are delimited by wrap indices: row r runs from key r-1 (or 0) to key r
                    // minus one (or the last character).
                    val firstChar = if (row == 0) 0 else wrapArray.keyAt(row - 1)
                    val lastChar = if (row == wrapArray.size()) size - 1 else wrapArray.keyAt(row) - 1
                    // Characters which delimit words
                    val specialSymbols = CsEncode.DELIMITERS
                    // Characters which are skipped when computing the drag thresholds
                    val skippedSymbols = CsEncode.TITLES
                    for (i in firstChar..lastChar) {
                        when {
                            // A character's hit box grows by the hyphen width when a hyphenated
                            // wrap follows it, so a tap on the drawn hyphen hits the character
                            // before it.
                            x >= char + csTextOffsetX && x < char + charWidths[i] + (if (wrapArray[i + 1, false]) hyphenWidth else 0.0f) + csTextOffsetX -> {
                                // The lookup defaults to true, so this fails only for a character
                                // followed by a plain wrap, which is the space ending a row; a tap
                                // there returns no hit.
                                if (!wrapArray[i + 1, true]) {
                                    return null
                                }
                                // Start-handle part, run for SET_WORD and MOVE_START.
                                if (mode !== IFMode.PLAIN && mode !== IFMode.MOVE_END) {
                                    var currLine = row
                                    var currTop = top
                                    var startChar = i
                                    var startLeft = char
                                    // Walks back to the first letter of the word, possibly onto
                                    // earlier rows; each wrap index crossed moves the row and its
                                    // top up by one.
                                    if (mode === IFMode.SET_WORD && specialSymbols.indexOf(textArray[i]) < 0) {
                                        // Move back to the beginning of the word
                                        while (startChar > 0) {
                                            if (specialSymbols.indexOf(textArray[startChar - 1]) >= 0) {
                                                break
                                            }
                                            if (wrapArray.indexOfKey(startChar) >= 0) {
                                                currLine--
                                                currTop -= lineWidth
                                            }
                                            startChar--
                                        }
                                        val startPos = if (currLine == 0) 0 else wrapArray.keyAt(currLine - 1)
                                        // Left edge of the start character, summed from the start
                                        // of its row; it is recomputed because the word may begin
                                        // on an earlier row than the tap.
                                        startLeft = (startPos until startChar).fold(0.0f, { start, j -> start + charWidths[j] })
                                    }
                                    // The start may not move past the end of the selection; such a
                                    // move is refused.
                                    if (mode === IFMode.MOVE_START && textSelectionCs != null) {
                                        if (textSelectionCs!!.isAfterEnd(lineNumber, startChar)) {
                                            return null
                                        }
                                    }
                                    // The start handle is anchored at the character's left edge,
                                    // just below its descent. Its center is the middle of the
                                    // character box, including any hyphen after it, and is the
                                    // origin of later drags.
                                    selectionHandleStart.setCoords(true, (startLeft + csTextOffsetX).roundToInt(), (currTop + textHeight + selectionTextOffset).roundToInt())
                                    selectionHandleStart.setCenter(startLeft + csTextOffsetX + (charWidths[startChar] + (if (wrapArray[startChar + 1, false]) hyphenWidth else 0.0f)) / 2, currTop + (textHeight + selectionTextOffset) / 2)
                                    // Title characters (CsEncode.TITLES) are skipped backward, so
                                    // the left threshold is the width of the previous character
                                    // that is not one of them.
                                    var prevChar = startChar - 1
                                    while (prevChar > 0 && skippedSymbols.indexOf(textArray[prevChar]) >= 0) {
                                        prevChar--
                                    }
                                    // Horizontal thresholds: left is the previous character's
                                    // width unless the start begins a row; right is the
                                    // character's own width unless a wrap follows it or the next
                                    // character is a space before a plain wrap. -1 disables that
                                    // direction.
                                    val prev = if (startChar != 0 && wrapArray.indexOfKey(startChar) < 0) {
                                        charWidths[prevChar]
                                    } else {
                                        -1.0f
                                    }
                                    val next = if (startChar != size - 1 && !wrapArray[startChar + 1, false] && (wrapArray[startChar + 2, true] || textArray[startChar + 1] != ' ')) {
                                        charWidths[startChar]
                                    } else {
                                        -1.0f
                                    }
                                    // Vertical thresholds: one row height when another row of the
                                    // same verse lies that way, the interline gap when the
                                    // neighbouring verse must be reached, and -1 at the first or
                                    // last verse of the chapter.
                                    val prevMax = when {
                                        currLine != 0 -> lineWidth
                                        lineNumber != 0 -> selectionRadius
                                        else -> -1.0f
                                    }
                                    val nextMax = when {
                                        wrapArray.size() != 0 && wrapArray.keyAt(wrapArray.size() - 1) > startChar -> lineWidth
                                        lineNumber != chapterText.lastIndex -> selectionRadius
                                        else -> -1.0f
                                    }
                                    selectionHandleStart.setDragThreshold(prev, prevMax, next, nextMax)
                                    // An unchanged start returns null, so the caller does not move
                                    // its drag origin.
                                    if (mode === IFMode.MOVE_START) {
                                        if (textSelectionCs != null && textSelectionCs!!.isStart(lineNumber, startChar)) {
                                            return null
                                        }
                                    }
                                    if (textSelectionCs != null) {
                                        textSelectionCs!!.setStart(lineNumber, startChar)
                                    }
                                }
                                // PLAIN returns the raw hit; MOVE_START returns after updating
                                // only the start.
                                if (mode === IFMode.PLAIN || mode === IFMode.MOVE_START) {
                                    return Point(lineNumber, i)
                                }

                                // End-handle part, run for SET_WORD and MOVE_END; char still holds
                                // the left edge of the hit character.
                                var currLine = row
                                var currTop = top
                                var endChar = i
                                // Walks forward to the last letter of the word, resetting x to 0
                                // at each wrap crossed.
                                if (mode === IFMode.SET_WORD && specialSymbols.indexOf(textArray[i]) < 0) {
                                    // Move forward to the end of the word
                                    while (endChar < size - 1 && specialSymbols.indexOf(textArray[endChar + 1]) < 0) {
                                        char += charWidths[endChar]
                                        endChar++
                                        if (wrapArray.indexOfKey(endChar) >= 0) {
                                            currLine++
                                            currTop += lineWidth
                                            char = 0.0f
                                        }
                                    }
                                }
                                if (mode === IFMode.MOVE_END) {
                                    if (textSelectionCs != null && textSelectionCs!!.isBeforeStart(lineNumber, endChar)) {
                                        return null
                                    }
                                }
                                // The end handle is anchored at the character's right edge, plus
                                // the hyphen when one is drawn after it.
                                selectionHandleEnd.setCoords(false, (char + csTextOffsetX + charWidths[endChar] + if (wrapArray[endChar + 1, false]) hyphenWidth else 0.0f).roundToInt(), (currTop + textHeight + selectionTextOffset).roundToInt())
                                selectionHandleEnd.setCenter(char + csTextOffsetX + (charWidths[endChar] + if (wrapArray[endChar + 1, false]) hyphenWidth else 0.0f) / 2, currTop + (textHeight + selectionTextOffset) / 2)
                                val prevMax = when {
                                    currLine != 0 -> lineWidth
                                    lineNumber != 0 -> selectionRadius
                                    else -> -1.0f
                                }
                                val nextMax = when {
                                    wrapArray.size() != 0 && wrapArray.keyAt(wrapArray.size() - 1) > endChar -> lineWidth
                                    lineNumber != chapterText.lastIndex -> selectionRadius
                                    else -> -1.0f
                                }
                                // The left threshold is the character's own width unless it begins
                                // a row.
                                val prev = if (endChar != 0 && wrapArray.indexOfKey(endChar) < 0) charWidths[endChar] else -1.0f
                                // Trailing title characters are stepped over before the right
                                // threshold is taken, and the stored selection end includes them.
                                while (endChar + 1 < lastChar && skippedSymbols.indexOf(textArray[endChar + 1]) >= 0) {
                                    endChar++
                                }
                                // The right threshold is the next character's width, unless the
                                // end is the last character or the index two ahead starts a plain
                                // wrap.
                                val next = if (endChar != size - 1 && (endChar >= size - 1 || wrapArray[endChar + 2, true])) { charWidths[endChar + 1] } else -1.0f
                                selectionHandleEnd.setDragThreshold(prev, prevMax, next, nextMax)
                                if (mode === IFMode.MOVE_END && textSelectionCs != null) {
                                    if (textSelectionCs!!.isEnd(lineNumber, endChar)) {
                                        return null
                                    }
                                }
                                if (textSelectionCs != null) textSelectionCs!!.setEnd(lineNumber, endChar)

                                // For SET_WORD the returned index is the last letter of the word
                                // (plus any trailing title characters), not the tapped character.
                                return Point(lineNumber, endChar)
                            }
                            else ->
                                char += charWidths[i]
                        }
                    }
                }
            }
        }
        // Also reached when x lies right of the row's last character or no layout exists.
        return null
    }

    /**
     * Ru counterpart of getCsItemAt with the same modes and result: finds the character under the
     * point in the Ru column, may move the handles and textSelectionRu, and returns (line, index)
     * or null. Ru text is used as it is, without the pericope rewrite, and its rows are offset by
     * ruTextOffsetY.
     */
    fun getRuItemAt(x: Float, y: Float, mode: IFMode): Point? {
        if (!this::options.isInitialized) return null
        // With justification on, an empty map means layout has not run yet, so nothing can be hit.
        if (options.fontAlignWidthRu && spaceWidthsRu.size() == 0) return null
        // Characters that delimit words
        val ruSeparators = CsEncode.DELIMITERS
        // The verse is found with the raw y, while the row inside it uses y shifted by
        // ruTextOffsetY, matching where Ru rows are drawn.
        val relativeY = y - ruTextOffsetY
        paintRu.textSize = options.fontSizeRu
        val ruSize = paintRu.textSize
        val ruStep = options.fontSpacingRu * ruSize
        // Gap used as the vertical threshold when a handle drags across to the neighbouring verse.
        val ruStep2 = COEF_INTERLINE_RU * ruSize
        val descent = descentRu
        val ruHyphenWidth = paintRu.measureText(HYPHENATOR)

        // Locate a real line
        var lineIndex: Int? = null
        for (i in 0 until maxOf(0, lineOrdinates.size() - 1)) {
            val ordinateY = lineOrdinates.valueAt(i)
            if (y >= ordinateY && y < lineOrdinates.valueAt(i + 1)) {
                lineIndex = i
                break
            }
        }
        // Map the row index to its chapter line, -1 if none
        val lineNumber = lineIndex?.let { lineOrdinates.keyAt(it) } ?: -1
        // The verse search is the same as in getCsItemAt: bands of zero height, from hidden
        // ghosts, never match.
        if (lineNumber !in 0..chapterText.lastIndex) return null
        val currentLine = chapterText[lineNumber]

        // Determine the nearest character
        val charIndex: Int
        val ruText = currentLine.ruText
        val ruLength = ruText.length
        // A verse with no wrap map was not laid out in Ru, so there is nothing to hit.
        val ruWraps = wrapCoordsRu.get(lineNumber) ?: return null
        if (options.fontAlignWidthRu && spaceWidthsRu.size() == 0) return null
        val ruCharWidths = FloatArray(ruLength)
        paintRu.getTextWidths(ruText, ruCharWidths)
        // Spaces take the justified width of their row, switching at each row-start key, as in
        // paintChapterText.
        if (options.fontAlignWidthRu) {
            val lineSpaceWidths = spaceWidthsRu.get(lineNumber) ?: return null
            var spaceWidth = paintRu.measureText(" ")
            for (ruCharIndex in 0..<ruLength) {
                if (lineSpaceWidths.indexOfKey(ruCharIndex) >= 0) {
                    spaceWidth = lineSpaceWidths.get(ruCharIndex)
                }
                if (ruText[ruCharIndex] == ' ') {
                    ruCharWidths[ruCharIndex] = spaceWidth
                }
            }
        }
        // Example: verse ordinate 400, ruTextOffsetY 6, ruStep 30 and y=470 give relativeY 464 and
        // row 2.
        val wrapLine = ((relativeY - lineOrdinates.get(lineNumber)) / ruStep).toInt()
        if (wrapLine > ruWraps.size()) return null
        val wrapLineY = lineOrdinates.get(lineNumber) + wrapLine * ruStep
        val startCharIndex = if (wrapLine == 0) 0 else ruWraps.keyAt(wrapLine - 1)
        val endCharIndex = if (wrapLine == ruWraps.size()) ruLength - 1 else ruWraps.keyAt(wrapLine) - 1

        // The run block yields the hit index, or -1 when x is beyond the row's characters;
        // return@run leaves it early.
        charIndex = run {
            var startCharX = 0f
            var endCharX: Float
            for (i in startCharIndex..endCharIndex) {
                // A hyphen drawn after the character widens its hit box, as in the Cs column.
                val ruIsWrappedAfter = ruWraps.indexOfKey(i + 1) >= 0
                val ruWidthAfterHyphen = if (ruIsWrappedAfter) {
                    if (ruWraps.get(i + 1)) ruHyphenWidth else 0f
                } else 0f
                endCharX = startCharX + ruCharWidths[i] + ruWidthAfterHyphen
                val insertBeforeRu = x >= startCharX + ruTextOffsetX && x < endCharX + ruTextOffsetX

                if (insertBeforeRu) {
                    // Default true: only the space closing a row with a plain wrap fails, and that
                    // tap returns null.
                    if (!ruWraps.get(i + 1, true)) return null
                    var hitCharIndex = i
                    if (mode != IFMode.PLAIN && mode != IFMode.MOVE_END) { // INITIALIZE START HANDLE
                        // If start needs to start a new word, look for the first letter of the word
                        var adjustSelection = i
                        var adjustSelectionX = startCharX
                        var adjustSelectionLine = wrapLine
                        var adjustSelectionLineY = wrapLineY
                        // SET_WORD walks back to the word's first letter across rows, then sums x
                        // again from that row's start.
                        if (mode == IFMode.SET_WORD && !ruSeparators.contains(ruText[i])) {
                            while (adjustSelection > 0 && !ruSeparators.contains(ruText[adjustSelection - 1])) {
                                if (ruWraps.indexOfKey(adjustSelection) >= 0) {
                                    adjustSelectionLine--
                                    adjustSelectionLineY -= ruStep
                                }
                                adjustSelection--
                            }
                            adjustSelectionX = 0f
                            for (j in (if (adjustSelectionLine == 0) 0 else ruWraps.keyAt(adjustSelectionLine - 1))..<adjustSelection) {
                                adjustSelectionX += ruCharWidths[j]
                            }
                        }
                        // Check with the opposite handle
                        if (mode == IFMode.MOVE_START &&
                            textSelectionRu?.isAfterEnd(lineNumber, adjustSelection) == true
                        ) return null
                        // Init new start handle position
                        selectionHandleStart.setCoords(
                            true,
                            (ruTextOffsetX + adjustSelectionX).roundToInt(),
                            (adjustSelectionLineY + ruTextOffsetY + ruSize + descent).roundToInt()
                        )
                        selectionHandleStart.setCenter(
                            adjustSelectionX + ruTextOffsetX + (ruCharWidths[adjustSelection] + if (ruWraps.get(adjustSelection + 1, false)) ruHyphenWidth else 0f) / 2,
                            adjustSelectionLineY + ruTextOffsetY + (ruSize + descent) / 2
                        )
                        // Thresholds mirror the Cs start handle. Left is the previous character's
                        // width, and right is the character's own width when the word goes on in
                        // the row. Vertical is a row height inside the verse, the interline gap
                        // between verses, and -1 at the chapter's first or last verse.
                        selectionHandleStart.setDragThreshold(
                            if (adjustSelection != 0 && ruWraps.indexOfKey(adjustSelection) < 0) ruCharWidths[adjustSelection - 1] else -1f,
                            when {
                                adjustSelectionLine == 0 -> if (lineNumber == 0) -1f else ruStep2
                                else -> ruStep
                            },
                            when {
                                adjustSelection == ruLength - 1 -> -1f
                                ruWraps.get(adjustSelection + 1, false) -> -1f
                                ruWraps.get(adjustSelection + 2, true) ||
                                        ruText[adjustSelection + 1] != ' ' -> ruCharWidths[adjustSelection]

                                else -> -1f
                            },
                            when {
                                ruWraps.size() == 0 || ruWraps.keyAt(ruWraps.size() - 1) <= adjustSelection -> {
                                    if (lineNumber == chapterText.lastIndex) -1f else ruStep2
                                }

                                else -> ruStep
                            }
                        )
                        // Nothing to do if the start has not moved
                        if (mode == IFMode.MOVE_START &&
                            textSelectionRu?.isStart(lineNumber, adjustSelection) == true
                        ) return null
                        // Update the selection
                        textSelectionRu?.setStart(lineNumber, adjustSelection)
                    }
                    if (mode != IFMode.PLAIN && mode != IFMode.MOVE_START) { // INITIALIZE END HANDLE
                        // If end needs to stop word, look for the last letter of the word
                        var adjustSelection = i
                        var adjustSelectionX = startCharX
                        var adjustSelectionLine = wrapLine
                        var adjustSelectionLineY = wrapLineY
                        // Walks forward to the word's last letter; x restarts at 0 each time a
                        // wrap index is crossed.
                        if (mode == IFMode.SET_WORD && !ruSeparators.contains(ruText[i])) {
                            while (adjustSelection < ruLength - 1) {
                                if (ruSeparators.contains(ruText[adjustSelection + 1])) break
                                adjustSelectionX += ruCharWidths[adjustSelection]
                                if (ruWraps.indexOfKey(adjustSelection + 1) >= 0) {
                                    adjustSelectionLine++
                                    adjustSelectionLineY += ruStep
                                    adjustSelectionX = 0f
                                }
                                adjustSelection++
                            }
                        }
                        // Check with the opposite handle
                        if (mode == IFMode.MOVE_END &&
                            textSelectionRu?.isBeforeStart(lineNumber, adjustSelection) == true
                        ) return null
                        // Init new end handle position
                        selectionHandleEnd.setCoords(
                            false,
                            (adjustSelectionX + ruTextOffsetX + ruCharWidths[adjustSelection] + if (ruWraps.get(adjustSelection + 1, false)) ruHyphenWidth else 0f).roundToInt(),
                            (ruTextOffsetY + adjustSelectionLineY + ruSize + descent).roundToInt()
                        )
                        selectionHandleEnd.setCenter(
                            adjustSelectionX + ruTextOffsetX + (ruCharWidths[adjustSelection] + if (ruWraps.get(adjustSelection + 1, false)) ruHyphenWidth else 0f) / 2,
                            adjustSelectionLineY + ruTextOffsetY + (ruSize + descent) / 2
                        )
                        selectionHandleEnd.setDragThreshold(
                            if (adjustSelection != 0 && ruWraps.indexOfKey(adjustSelection) < 0) ruCharWidths[adjustSelection] else -1f,
                            when {
                                adjustSelectionLine == 0 -> {
                                    if (lineNumber == 0) -1f else ruStep2
                                }

                                else -> ruStep
                            },
                            when {
                                adjustSelection == ruLength - 1 -> -1f
                                adjustSelection < ruLength - 1 && !ruWraps.get(adjustSelection + 2, true) -> -1f
                                else -> ruCharWidths[adjustSelection + 1]
                            },
                            when {
                                ruWraps.size() == 0 || ruWraps.keyAt(ruWraps.size() - 1) <= adjustSelection -> {
                                    if (lineNumber == chapterText.lastIndex) -1f else ruStep2
                                }

                                else -> ruStep
                            }
                        )
                        // Nothing to do if the end has not moved
                        if (mode == IFMode.MOVE_END &&
                            textSelectionRu?.isEnd(lineNumber, adjustSelection) == true
                        ) return null
                        // Update the selection
                        textSelectionRu?.setEnd(lineNumber, adjustSelection)
                        // For SET_WORD and MOVE_END the returned index is the end of the word; for
                        // MOVE_START it stays the tapped character.
                        hitCharIndex = adjustSelection
                    }
                    return@run hitCharIndex // Finish detection
                }
                startCharX += ruCharWidths[i]
            }
            -1
        }
        return if (charIndex < 0) null else Point(lineNumber, charIndex)
    }

    private fun getLineByY(y: Float): Int {
        var belowGap = false
        val lines = IntRange(0, lineOrdinates.size() - 1).mapNotNull { i ->
            if (belowGap) return@mapNotNull i
            val lineCoord = lineOrdinates.valueAt(i)
            if (y >= lineCoord) return@mapNotNull null
            belowGap = true
            return@mapNotNull i
        }.firstOrNull { it > 0 }
        return lines?.minus(1)?.let { idx -> lineOrdinates.keyAt(idx) } ?: -1
    }

    /**
     * Update coordinates, centers and drag thresholds of both selection handles for the Cs text column
     */
    private fun updateHandleCoordsCs() {
        if (!this::options.isInitialized) {
            return
        }
        // Rebuilds both handle positions from textSelectionCs after a relayout, walking the stored
        // wraps and justified spaces of the selection's lines; onDraw calls it when Cs edit mode
        // lasts through a layout change.
        this.paintCs.textSize = this.options.fontSizeCs
        val textSize = this.paintCs.textSize
        val lineHeight = textSize * this.options.fontSpacingCs
        val allowedGap = COEF_INTERLINE_CS * textSize
        val descent = descentCs
        val dashWidth = this.paintCs.measureText(HYPHENATOR)
        val spaceWidth = this.paintCs.measureText(" ")
        val textSelectionStartLine = this.textSelectionCs?.startLine ?: 0
        val textSelectionStartIndex = this.textSelectionCs?.startIndex ?: 0

        // The -1 default means the line has no ordinate; the block below is then skipped and the
        // handles keep their old positions.
        var y = this.lineOrdinates[textSelectionStartLine, -1f]
        val chars = this.chapterText[textSelectionStartLine].csText
        val widths = FloatArray(chars.length)
        this.paintCs.getTextWidths(chars, widths)
        var wrapCoords = this.wrapCoordsCs[textSelectionStartLine]
        val spaceWidths = this.spaceWidthsCs[textSelectionStartLine]
        // Nothing moves unless the line has an ordinate, the index lies inside its text and a wrap
        // map exists.
        if (y >= 0 && textSelectionStartIndex <= chars.length - 1 && wrapCoords != null) {
            // Width of the character, using the aligned space width where one is stored
            val getWidth = { i: Int ->
                if (chars[i] != ' ') {
                    widths[i]
                } else {
                    if (!this.options.fontAlignWidthCs || spaceWidths.indexOfKey(i) < 0) {
                        spaceWidth
                    } else {
                        spaceWidths[i]
                    }
                }
            }
            var x = 0f
            var wrapped = 0
            // Sums widths up to the start index; when index i+1 begins a row, y moves down one row
            // and x restarts. Example: a wrap at 10 and start index 12 give x equal to the widths
            // of characters 10 and 11, one row down.
            for (i in 0 until textSelectionStartIndex) {
                x += getWidth(i)
                if (i < chars.length && wrapCoords.indexOfKey(i + 1) >= 0) {
                    y += lineHeight
                    wrapped += 1
                    x = 0f
                }
            }
            x += csTextOffsetX
            this.selectionHandleStart.setCoords(true, x.roundToInt(), (y + textSize + descent).roundToInt())
            this.selectionHandleStart.setCenter(
                x + (getWidth(textSelectionStartIndex) + if (wrapCoords[textSelectionStartIndex + 1, false]) dashWidth else 0f) / 2,
                y + (textSize + descent) / 2
            )
            // Thresholds follow the rules used in getCsItemAt; the rows walked above decide
            // whether the upward threshold is a row height or the interline gap.
            this.selectionHandleStart.setDragThreshold(
                when {
                    textSelectionStartIndex == 0 -> -1f
                    wrapCoords.indexOfKey(textSelectionStartIndex) >= 0 -> -1f
                    else -> getWidth(textSelectionStartIndex)
                },
                when {
                    wrapped != 0 -> lineHeight
                    textSelectionStartLine == 0 -> -1f
                    else -> allowedGap
                },
                when {
                    textSelectionStartIndex == chars.length - 1 -> -1f
                    wrapCoords[textSelectionStartIndex + 1, false] -> -1f
                    (wrapCoords[textSelectionStartIndex + 2, true]) || chars[textSelectionStartIndex + 1] != ' ' ->
                        getWidth(textSelectionStartIndex)
                    else -> -1f
                },
                when {
                    // With no wraps the verse is one row, so any downward move leaves the verse.
                    wrapCoords.size() == 0 -> when {
                        // The last line has nothing below it.
                        textSelectionStartLine == this.chapterText.lastIndex -> -1f
                        else -> allowedGap
                    }
                    wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionStartIndex -> lineHeight
                    textSelectionStartLine == this.chapterText.lastIndex -> -1f
                    else -> allowedGap
                }
            )

            // End handle: the same walk on the end line, but the wrap check comes before adding
            // the width, so x ends at the end character's left edge; its right edge plus any
            // hyphen anchors the handle.
            val textSelectionEndLine = this.textSelectionCs?.endLine ?: 0
            val textSelectionEndIndex = this.textSelectionCs?.endIndex ?: 0
            y = this.lineOrdinates[textSelectionEndLine, -1f]
            val endChars = this.chapterText[textSelectionEndLine].csText
            val endWidths = FloatArray(endChars.length)
            this.paintCs.getTextWidths(endChars, endWidths)
            wrapCoords = this.wrapCoordsCs[textSelectionEndLine]
            val endSpaceWidths = this.spaceWidthsCs[textSelectionEndLine]
            if (y >= 0 && textSelectionEndIndex <= endChars.length - 1 && wrapCoords != null) {
                val getEndWidth = { i: Int ->
                    if (endChars[i] != ' ') {
                        endWidths[i]
                    } else {
                        if (!this.options.fontAlignWidthCs || endSpaceWidths.indexOfKey(i) < 0) {
                            spaceWidth
                        } else {
                            endSpaceWidths[i]
                        }
                    }
                }
                x = 0f
                wrapped = 0
                for (i in 0 until textSelectionEndIndex) {
                    if (wrapCoords.indexOfKey(i) >= 0) {
                        y += lineHeight
                        wrapped += 1
                        x = 0f
                    }
                    x += getEndWidth(i)
                }
                x += csTextOffsetX
                this.selectionHandleEnd.setCoords(
                    false,
                    (x + getEndWidth(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f).roundToInt(),
                    (y + textSize + descent).roundToInt()
                )
                this.selectionHandleEnd.setCenter(
                    x + (getEndWidth(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f) / 2,
                    y + (textSize + descent) / 2
                )
                this.selectionHandleEnd.setDragThreshold(
                    when {
                        textSelectionEndIndex == 0 -> -1f
                        wrapCoords.indexOfKey(textSelectionEndIndex) >= 0 -> -1f
                        else -> getEndWidth(textSelectionEndIndex)
                    },
                    when {
                        wrapped != 0 -> lineHeight
                        textSelectionEndLine == 0 -> -1f
                        else -> allowedGap
                    },
                    when {
                        textSelectionEndIndex == endChars.length - 1 -> -1f
                        textSelectionEndIndex < endChars.length - 1 && !wrapCoords[textSelectionEndIndex + 2, true] -> -1f
                        else -> getEndWidth(textSelectionEndIndex + 1)
                    },
                    when {
                        wrapCoords.size() == 0 -> when {
                            textSelectionEndLine == this.chapterText.lastIndex -> -1f
                            else -> allowedGap
                        }
                        wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionEndIndex -> lineHeight
                        textSelectionEndLine == this.chapterText.lastIndex -> -1f
                        else -> allowedGap
                    }
                )
            }
        }
    }

    /**
     * Update coordinates, centers and drag thresholds of both selection handles for the Ru text column
     */
    private fun updateHandleCoordsRu() {
        if (!this::options.isInitialized) {
            return
        }
        // Ru counterpart of updateHandleCoordsCs: the same walks over wrapCoordsRu and
        // spaceWidthsRu, with x starting at ruTextOffsetX and every y shifted by ruTextOffsetY.
        this.paintRu.textSize = this.options.fontSizeRu
        val textSize = this.paintRu.textSize
        val lineHeight = textSize * this.options.fontSpacingRu
        val allowedGap = COEF_INTERLINE_RU * textSize
        val descent = descentRu
        val dashWidth = this.paintRu.measureText(HYPHENATOR)
        val spaceWidth = this.paintRu.measureText(" ")
        val textSelectionStartLine = this.textSelectionRu?.startLine ?: 0
        val textSelectionStartIndex = this.textSelectionRu?.startIndex ?: 0

        var y = this.lineOrdinates[textSelectionStartLine, -1f]
        val chars = this.chapterText[textSelectionStartLine].ruText
        val widths = FloatArray(chars.length)
        this.paintRu.getTextWidths(chars, widths)
        var wrapCoords = this.wrapCoordsRu[textSelectionStartLine]
        val spaceWidths = this.spaceWidthsRu[textSelectionStartLine]
        if (y >= 0 && textSelectionStartIndex <= chars.length - 1 && wrapCoords != null) {
            // Width of the character, using the aligned space width where one is stored
            val getWidth = { i: Int ->
                if (chars[i] != ' ') {
                    widths[i]
                } else {
                    if (!this.options.fontAlignWidthRu || spaceWidths.indexOfKey(i) < 0) {
                        spaceWidth
                    } else {
                        spaceWidths[i]
                    }
                }
            }
            var x = 0f
            var wrapped = 0
            for (i in 0 until textSelectionStartIndex) {
                x += getWidth(i)
                if (i < chars.length && wrapCoords.indexOfKey(i + 1) >= 0) {
                    y += lineHeight
                    wrapped += 1
                    x = 0f
                }
            }
            x += ruTextOffsetX
            // ruTextOffsetY is added because verse ordinates are shared with the Cs text and Ru
            // rows are drawn that much lower.
            this.selectionHandleStart.setCoords(true, x.roundToInt(), (y + ruTextOffsetY + textSize + descent).roundToInt())
            this.selectionHandleStart.setCenter(
                x + (getWidth(textSelectionStartIndex) + if (wrapCoords[textSelectionStartIndex + 1, false]) dashWidth else 0f) / 2,
                y + ruTextOffsetY + (textSize + descent) / 2
            )
            this.selectionHandleStart.setDragThreshold(
                when {
                    textSelectionStartIndex == 0 -> -1f
                    wrapCoords.indexOfKey(textSelectionStartIndex) >= 0 -> -1f
                    else -> getWidth(textSelectionStartIndex)
                },
                when {
                    wrapped != 0 -> lineHeight
                    textSelectionStartLine == 0 -> -1f
                    else -> allowedGap
                },
                when {
                    textSelectionStartIndex == chars.length - 1 -> -1f
                    wrapCoords[textSelectionStartIndex + 1, false] -> -1f
                    (wrapCoords[textSelectionStartIndex + 2, true]) || chars[textSelectionStartIndex + 1] != ' ' ->
                        getWidth(textSelectionStartIndex)
                    else -> -1f
                },
                when {
                    wrapCoords.size() == 0 -> when {
                        textSelectionStartLine == this.chapterText.lastIndex -> -1f
                        else -> allowedGap
                    }
                    wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionStartIndex -> lineHeight
                    textSelectionStartLine == this.chapterText.lastIndex -> -1f
                    else -> allowedGap
                }
            )

            val textSelectionEndLine = this.textSelectionRu?.endLine ?: 0
            val textSelectionEndIndex = this.textSelectionRu?.endIndex ?: 0
            y = this.lineOrdinates[textSelectionEndLine, -1f]
            val endChars = this.chapterText[textSelectionEndLine].ruText
            val endWidths = FloatArray(endChars.length)
            this.paintRu.getTextWidths(endChars, endWidths)
            wrapCoords = this.wrapCoordsRu[textSelectionEndLine]
            val endSpaceWidths = this.spaceWidthsRu[textSelectionEndLine]
            if (y >= 0 && textSelectionEndIndex <= endChars.length - 1 && wrapCoords != null) {
                val getEndWidth = { i: Int ->
                    if (endChars[i] != ' ') {
                        endWidths[i]
                    } else {
                        if (!this.options.fontAlignWidthRu || endSpaceWidths.indexOfKey(i) < 0) {
                            spaceWidth
                        } else {
                            endSpaceWidths[i]
                        }
                    }
                }
                x = 0f
                wrapped = 0
                for (i in 0 until textSelectionEndIndex) {
                    if (wrapCoords.indexOfKey(i) >= 0) {
                        y += lineHeight
                        wrapped += 1
                        x = 0f
                    }
                    x += getEndWidth(i)
                }
                x += ruTextOffsetX
                this.selectionHandleEnd.setCoords(
                    false,
                    (x + getEndWidth(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f).roundToInt(),
                    (y + ruTextOffsetY + textSize + descent).roundToInt()
                )
                this.selectionHandleEnd.setCenter(
                    x + (getEndWidth(textSelectionEndIndex) + if (wrapCoords[textSelectionEndIndex + 1, false]) dashWidth else 0f) / 2,
                    y + ruTextOffsetY + (textSize + descent) / 2
                )
                this.selectionHandleEnd.setDragThreshold(
                    when {
                        textSelectionEndIndex == 0 -> -1f
                        wrapCoords.indexOfKey(textSelectionEndIndex) >= 0 -> -1f
                        else -> getEndWidth(textSelectionEndIndex)
                    },
                    when {
                        wrapped != 0 -> lineHeight
                        textSelectionEndLine == 0 -> -1f
                        else -> allowedGap
                    },
                    when {
                        textSelectionEndIndex == endChars.length - 1 -> -1f
                        textSelectionEndIndex < endChars.length - 1 && !wrapCoords[textSelectionEndIndex + 2, true] -> -1f
                        else -> getEndWidth(textSelectionEndIndex + 1)
                    },
                    when {
                        wrapCoords.size() == 0 -> when {
                            textSelectionEndLine == this.chapterText.lastIndex -> -1f
                            else -> allowedGap
                        }
                        wrapCoords.keyAt(wrapCoords.size() - 1) > textSelectionEndIndex -> lineHeight
                        textSelectionEndLine == this.chapterText.lastIndex -> -1f
                        else -> allowedGap
                    }
                )
            }
        }
    }

    /**
     * Get text selected/highlighted by user
     * @param includeGhost - true: include "ghost" lines in selected text; false: otherwise
     * @return selected text
     */
    fun getSelectedText(includeGhost: Boolean = false): String {
        // Returns an empty string before setData.
        if (!this::options.isInitialized) {
            return ""
        }
        // Cs text is returned in dictionary mode and Cs edit mode, Ru text in Ru edit mode, and
        // nothing otherwise.
        return if ((isDictMode || isEditModeCs) && textSelectionCs != null) {
            val result = StringBuilder()
            for (i in (textSelectionCs?.startLine ?: 0)..(textSelectionCs?.endLine ?: 0)) {
                val selLine = chapterText[i]
                // Ghost lines are dropped unless they are shown on screen or includeGhost is set;
                // the kept lines are joined with newlines.
                if (!selLine.isGhost || options.showFullChapters || includeGhost) {
                    if (result.isNotEmpty()) {
                        result.append('\n')
                    }
                    val text = selLine.csText
                    // The pericope mark is rewritten as in layout, so the selection indices, found
                    // on the rewritten text, cut the same characters.
                    val matcher = Pattern.compile(PERICOPE).matcher(text)
                    // Unwrap the bracketed marker, turning '_' into spaces
                    val processedText = if (matcher.find()) {
                        text.substring(0, matcher.start()) + text.substring(matcher.start() + 1, matcher.end() - 2).replace('_', ' ') + " " + text.substring(matcher.end())
                    } else {
                        text
                    }
                    result.append(processedText.substring(
                        when {
                            i > (textSelectionCs?.startLine ?: 0) -> 0
                            else -> textSelectionCs?.startIndex ?: 0
                        },
                        when {
                            i < (textSelectionCs?.endLine ?: 0) -> processedText.length
                            else -> (textSelectionCs?.endIndex ?: 0) + 1
                        }
                    ))
                }
            }
            result.toString()
        } else if (isEditModeRu && textSelectionRu != null) {
            val result = StringBuilder()
            for (i in (textSelectionRu?.startLine ?: 0)..(textSelectionRu?.endLine ?: 0)) {
                val selLine = chapterText[i]
                if (!selLine.isGhost || options.showFullChapters || includeGhost) {
                    if (result.isNotEmpty()) {
                        result.append('\n')
                    }
                    val text = selLine.ruText
                    // Same cutting rules on the Ru text, which has no mark rewrite.
                    result.append(text.substring(
                        when {
                            i > (textSelectionRu?.startLine ?: 0) -> 0
                            else -> textSelectionRu?.startIndex ?: 0
                        },
                        when {
                            i < (textSelectionRu?.endLine ?: 0) -> text.length
                            else -> (textSelectionRu?.endIndex ?: 0) + 1
                        }
                    ))
                }
            }
            return result.toString()
        } else {
            ""
        }
    }
    /**
     * Get coordinates of selected text
     * The resulting string may look like: 12-15,18,21-22
     * @return Navigation coordinates
     */
    fun getSelectedNavCoords(includeGhost: Boolean = true): String {
        // Returns an empty string before setData and outside edit mode.
        if (!this::options.isInitialized) {
            return ""
        }
        val selection = (if (isEditModeCs) {
            textSelectionCs
        } else if (isEditModeRu) {
            textSelectionRu
        } else {
            null
        }) ?: return ""
        val result = StringBuilder()
        var start = -1
        var i = selection.startLine
        while (i <= selection.endLine) {
            val hasGap = (!includeGhost && chapterText[i].isGhost && !options.showFullChapters)
            if (start < 0 && !hasGap) {
                if (result.isNotEmpty()) {
                    result.append(',')
                }
                result.append(i + 1)
                start = 0
            }
            // A run also closes before a hidden ghost; chapterText[i + 1] is read only when i is
            // not the last selected line, which is why the end check comes first.
            if (i == selection.endLine ||
                (!includeGhost && chapterText[i + 1].isGhost && !options.showFullChapters)
            ) {
                if (start > 0) {
                    result.append(if (start > 1) '-' else ',').append(i + 1)
                }
                start = -1
            } else if (!hasGap) {
                start++
            }
            i++
        }
        return result.toString()
    }

    /**
     * Draws everything visible at the given clamped offset: the title, then for each visible verse
     * its number, Cs characters, Ru characters and parallel references. Selection and favorite
     * boxes are collected into Regions and filled at the end, over the text.
     */
    private fun paintChapterText(canvas: Canvas, offset: Int) {
        if (!::options.isInitialized) {
            return
        }
        val canvasWidth = measuredWidth.toFloat()
        val canvasHeight = measuredHeight
        val offsetF = offset.toFloat()
        // Title, numbers and body text all reuse paintCs and paintRu, so size and color are set
        // again before each use.
        paintCs.strokeWidth = 0f
        paintCs.style = Paint.Style.FILL
        paintRu.strokeWidth = 0f
        paintRu.style = Paint.Style.FILL
        //Draw chapter title
        when {
            // Only one title is drawn, the Cs one when Cs is shown; it is centered and skipped
            // once the title band has scrolled off.
            csPresent && chapterTitleCs.isNotEmpty() -> {
                paintCs.textSize = options.fontSizeCs * COEF_SIZE_TITLE
                paintCs.color = options.colorCinnabar
                val baseline = paintCs.textSize
                if (COEF_INTERLINE_CS * baseline - offsetF >= 0) {  // If not out of screen bounds
                    canvas.drawText(chapterTitleCs, (canvasWidth - paintCs.measureText(chapterTitleCs)) / 2, baseline - offsetF, paintCs)
                }
            }
            ruPresent && chapterTitleRu.isNotEmpty() -> {
                paintRu.textSize = options.fontSizeRu * COEF_SIZE_TITLE
                paintRu.color = options.colorCinnabar
                // Fake bold is turned off right after, because paintRu is shared with the body
                // text.
                paintRu.isFakeBoldText = true
                val baseline = paintRu.textSize
                if (COEF_INTERLINE_RU * baseline - offsetF >= 0) {  // If not out of screen bounds
                    canvas.drawText(chapterTitleRu, (canvasWidth - paintRu.measureText(chapterTitleRu)) / 2, baseline - offsetF, paintRu)
                }
                paintRu.isFakeBoldText = false
            }
        }
        val size = chapterText.size
        //Get lines interval that fit on canvas
        var startLine = -1
        var endLine = -1
        // Finds the visible verses: the first whose bottom (next ordinate) is at or below the top
        // of the view, up to and including the first whose bottom reaches the bottom edge, or the
        // last verse. If none qualifies, both stay -1 and no verse is drawn.
        for (i in 0 until size) {
            if (startLine == -1 && lineOrdinates[i + 1] - offset >= 0) {
                startLine = max(0, i)
            }
            if (startLine > -1 && (i == size - 1 || lineOrdinates[i + 1] - offset + 1 >= canvasHeight)) {
                endLine = i + 1
                break
            }
        }
        // Regions union the boxes of single characters so that overlapping boxes form one outline,
        // filled once through boundaryPath.
        val pathSelection = Region()
        val pathFavorites = Region()
        val pathPressedFavorite = Region()
        for (l in startLine until endLine) {
            val line = chapterText[l]
            // Hidden ghosts have zero height in the layout, so skipping them here leaves no gap.
            if (line.isGhost && !options.showFullChapters) {
                continue
            }
            //Draw Cs text
            if (csPresent) {
                paintCs.textSize = options.fontSizeCs
                val baseline = paintCs.textSize
                val nextBaseline = baseline * options.fontSpacingCs
                var yPos = lineOrdinates[l] - offsetF
                val csText = line.csText
                // Same rewrite as calculate; iniStart..iniEnd covers the rewritten mark without
                // its trailing space and is colored cinnabar. Example: a match at 0..8 becomes six
                // characters, and indices 0..4 are colored.
                val pattern = Pattern.compile(PERICOPE)
                var iniStart = 1
                var iniEnd = -1
                val mirror = StringBuilder(csText)
                val mirrorMatcher = pattern.matcher(mirror)
                if (mirrorMatcher.find()) {
                    iniStart = mirrorMatcher.start()
                    iniEnd = mirrorMatcher.end() - 3
                    val str = mirror.substring(mirrorMatcher.start() + 1, mirrorMatcher.end() - 2).replace('_', ' ')
                    mirror.replace(mirrorMatcher.start(), mirrorMatcher.end(), "$str ")
                }
                val mirrorCs = mirror.toString()
                //Draw line number
                val wordEndCoords = wrapCoordsCs.get(l)
                val spaceWidthArray = spaceWidthsCs.get(l)
                paintCs.textSize = options.fontSizeCs * COEF_SIZE_NUMBER
                val color = if (line.isGhost) options.colorGhost else options.colorNumber
                paintCs.color = color
                val number = line.number
                // Line numbers are centered in the margin left of csTextOffsetX, at the smaller
                // number size, on the baseline of the first row.
                canvas.drawText(number, (csTextOffsetX - paintCs.measureText(number)) / 2, yPos + baseline, paintCs)
                //Draw text line
                val color2 = if (line.isGhost) options.colorGhost else options.colorRegular
                val length = mirrorCs.length
                paintCs.textSize = options.fontSizeCs
                val descent = descentCs
                var whiteSpaceWidth = paintCs.measureText(" ")
                val hyphenWidth = paintCs.measureText(HYPHENATOR)
                //get character width cache
                val widths = FloatArray(length)
                paintCs.getTextWidths(mirrorCs, widths)
                var lastOffset = 0f
                // Characters are drawn one at a time so each can get its own color, justified
                // space width and highlight box.
                for (c in 0 until length) {
                    // whiteSpaceWidth switches at each row-start key, so every space on a row uses
                    // that row's justified width.
                    if (options.fontAlignWidthCs && spaceWidthArray != null && spaceWidthArray.indexOfKey(c) >= 0) {
                        whiteSpaceWidth = spaceWidthArray[c]
                    }
                    val char = mirrorCs[c]
                    if (isDictMode) {
                        if (CsEncode.DELIMITERS.contains(char)) {
                            paintCs.color = color2
                            paintCs.isUnderlineText = false
                        } else {
                            paintCs.color = options.colorDictionary
                            paintCs.isUnderlineText = true
                        }
                    } else {
                        if (!line.isGhost && c >= iniStart && c < iniEnd) {
                            paintCs.color = options.colorCinnabar
                        } else {
                            paintCs.color = color2
                        }
                    }
                    // 0 means no wrap after this character; 1 a plain wrap, so this character, the
                    // space ending the row, takes no width; 2 a hyphenated wrap, so a hyphen is
                    // drawn after it.
                    val isWrapped =
                        if (wordEndCoords == null) {
                            0
                        } else if (wordEndCoords.indexOfKey(c + 1) >= 0) {
                            if (wordEndCoords.get(c + 1)) 2 else 1
                        } else 0
                    val charWidth = when {
                        isWrapped == 1 -> 0f
                        options.fontAlignWidthCs && char == ' ' -> whiteSpaceWidth
                        else -> widths[c]
                    }
                    // The Cs selection is painted in Cs edit mode and while a dictionary word is
                    // pressed; each box spans from yPos to baseline plus descent, includes any
                    // hyphen, and is one pixel wider so neighbouring boxes overlap.
                    if (isEditModeCs || isDictMode && isDictWordPressed) {
                        val selection = textSelectionCs
                        if (selection != null && selection.contains(l, c)) {
                            pathSelection.op(
                              (lastOffset + csTextOffsetX).roundToInt(), yPos.roundToInt(),
                              (lastOffset + csTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + baseline + descent).roundToInt(), Region.Op.UNION)
                        }
                    }
                    // Favorites are highlighted only in plain reading mode; each character is
                    // tested against every favorite, and characters of the pressed one also go
                    // into a second region.
                    if (options.showFavorites && !isEditModeCs && !isEditModeRu && !isDictMode) {
                        val listFavorites = chapterFavorites.filter { favorite -> favorite.contains(l, c) }
                        //if the char is inside a favorite - add it to the highlight area

                        listFavorites.forEach { favorite ->
                            pathFavorites.op((lastOffset + csTextOffsetX).roundToInt(), yPos.roundToInt(),
                              (lastOffset + csTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + baseline + descent).roundToInt(), Region.Op.UNION)
                            //Also highlight the pressed favorite
                            if(favorite.id == pressedFavoriteId) {
                                pathPressedFavorite.op((lastOffset + csTextOffsetX).roundToInt(), yPos.roundToInt(),
                                  (lastOffset + csTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + baseline + descent).roundToInt(), Region.Op.UNION)

                            }
                        }
                    }
                    // After each character the offset advances by its effective width; on a wrap,
                    // y moves down one row and x returns to the column start.
                    canvas.drawText(char.toString(), lastOffset + csTextOffsetX, yPos + baseline, paintCs)
                    lastOffset += charWidth
                    if (isWrapped == 2) {
                        canvas.drawText(HYPHENATOR, lastOffset + csTextOffsetX, yPos + baseline, paintCs)
                    }
                    if (isWrapped > 0) {
                        yPos += nextBaseline
                        lastOffset = 0f
                    }
                }
            }
            //Draw Ru text
            if (ruPresent) {
                paintRu.textSize = options.fontSizeRu
                val baseline = paintRu.textSize
                var yPos = lineOrdinates[l] - offsetF
                val ruText = line.ruText
                val length = ruText.length
                val wordEndCoords = wrapCoordsRu.get(l)
                val spaceWidthArray = spaceWidthsRu.get(l)
                // Ru-only display draws its own numbers, counted as l + 1 rather than taken from
                // line.number.
                if (!csPresent) {
                    paintRu.textSize = options.fontSizeRu * COEF_SIZE_NUMBER
                    val color = if (line.isGhost) options.colorGhost else options.colorNumber
                    paintRu.color = color
                    //Draw line number
                    val number = (l + 1).toString()
                    canvas.drawText(number, (csTextOffsetX - paintRu.measureText(number)) / 2, yPos + ruTextOffsetY + baseline, paintRu)
                }
                //Draw text line
                paintRu.textSize = options.fontSizeRu
                val color2 = if (line.isGhost) options.colorGhost else options.colorRegular
                paintRu.color = color2
                val descent = descentRu
                var whiteSpaceWidth = paintRu.measureText(" ")
                val hyphenWidth = paintRu.measureText(HYPHENATOR)
                val widths = FloatArray(length)
                paintRu.getTextWidths(ruText, widths)
                var lastOffset = 0f
                for (c in 0 until length) {
                    if (options.fontAlignWidthRu && spaceWidthArray != null && spaceWidthArray.indexOfKey(c) >= 0) {
                        whiteSpaceWidth = spaceWidthArray[c]
                    }
                    val char = ruText[c]
                    val isWrapped =
                        if (wordEndCoords == null) {
                            0
                        } else if (wordEndCoords.indexOfKey(c + 1) >= 0) {
                            if (wordEndCoords.get(c + 1)) 2 else 1
                        } else 0
                    val charWidth = when {
                        isWrapped == 1 -> 0f
                        options.fontAlignWidthRu && char == ' ' -> whiteSpaceWidth
                        else -> widths[c]
                    }
                    // Ru selection boxes are collected only in Ru edit mode and are shifted down
                    // by ruTextOffsetY.
                    if (isEditModeRu) {
                        val selection = textSelectionRu
                        if (selection != null && selection.contains(l, c)) {
                            pathSelection.op(
                              (lastOffset + ruTextOffsetX).roundToInt(), (yPos + ruTextOffsetY).roundToInt(),
                              (lastOffset + ruTextOffsetX + charWidth + (if (isWrapped == 2) hyphenWidth else 0f) + 1f).roundToInt(), (yPos + ruTextOffsetY + baseline + descent).roundToInt(), Region.Op.UNION)
                        }
                    }
                    canvas.drawText(char.toString(), lastOffset + ruTextOffsetX, yPos + ruTextOffsetY + baseline, paintRu)
                    // The width is added even for a plain wrap, but the offset is reset to zero
                    // right after, so the next row still starts at the column edge.
                    lastOffset += when {
                        options.fontAlignWidthRu && char == ' ' -> whiteSpaceWidth
                        else -> widths[c]
                    }
                    if (wordEndCoords != null && wordEndCoords.indexOfKey(c + 1) >= 0) {
                        if (wordEndCoords.get(c + 1)) {
                            canvas.drawText(HYPHENATOR, lastOffset + ruTextOffsetX, yPos + ruTextOffsetY + baseline, paintRu)
                        }
                        yPos += baseline * options.fontSpacingRu
                        lastOffset = 0f
                    }
                }
            }
            //Draw parallel text
            if (parPresent) {
                // References are stacked and centered in the parallel column, each
                // COEF_INTERLINE_PAR text heights below the previous one.
                var yPos = lineOrdinates[l] - offsetF
                paintRu.color = if (line.isGhost) options.colorGhost else options.colorNumber
                paintRu.textSize = options.fontSizeRu * COEF_SIZE_PARALLEL
                val baseline = paintRu.textSize
                val nextBaseline = baseline * COEF_INTERLINE_PAR
                val parallel = line.parallel
                for (p in parallel) {
                    val nextYPos = yPos + nextBaseline
                    // If the next reference would run past the start of the next verse, an
                    // ellipsis is drawn instead, half a text height higher, and the rest are
                    // dropped.
                    if (nextYPos + baseline > lineOrdinates[l + 1] - offsetF) {
                        val availableWidth = parRightOffsetX + parLeftOffsetX - paintRu.measureText("...")
                        canvas.drawText("...", availableWidth / 2, yPos + parOffsetY + baseline - baseline / 2, paintRu)
                        break
                    }
                    canvas.drawText(p, (parRightOffsetX + parLeftOffsetX - paintRu.measureText(p)) / 2, yPos + parOffsetY + baseline, paintRu)
                    yPos = nextYPos
                }
            }
        }
        // Highlights are filled after all text, over it, with their theme color.
        if (csPresent) {
            //Draw all favorites that are in the page
            if(options.showFavorites && !isEditModeCs && !isEditModeRu && !isDictMode) {
                canvas.drawPath(pathFavorites.boundaryPath, paintFavorites)
                //Draw pressed favorite
                if (pressedFavoriteId > -1) {
                    // The pressed favorite's region is filled a second time with the same paint,
                    // on top of the others.
                    canvas.drawPath(pathPressedFavorite.boundaryPath, paintFavorites)
                }
            }
        }
        //Draw selection area in edit mode
        if (isEditModeCs || isEditModeRu) {
            // Selection fill and handles are drawn in either edit mode; the handles are translated
            // by the offset because their bounds are in content coordinates.
            canvas.drawPath(pathSelection.boundaryPath, paintSelection)
            selectionHandleStart.draw(canvas, offsetF)
            selectionHandleEnd.draw(canvas, offsetF)
        }
        //Draw pressed word area in dictionary mode
        if (csPresent && isDictMode && isDictWordPressed) {
            canvas.drawPath(pathSelection.boundaryPath, paintSelection)
        }
        //Draw pressed parallel line if present
        if (parPresent && pressedParallelLine > -1) {
            val startY = lineOrdinates[pressedParallelLine] - offset
            // The pressed cell spans to the next verse's ordinate, or to totalHeight for the last
            // verse.
            val endY = if (pressedParallelLine + 1 < size) lineOrdinates[pressedParallelLine + 1].toInt() else totalHeight
            canvas.drawRect(parLeftOffsetX, startY + parOffsetY, parRightOffsetX, endY - offset + parOffsetY, paintPressed)
        }
    }

    /**
     * Draws the view, then at most one over-scroll glow on top: the top glow as it is, or the
     * bottom glow rotated 180 degrees and moved so its edge meets the bottom of the view. Both
     * glows are finished at once when over-scroll is turned off.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val overscrollMode = overScrollMode
        if (overscrollMode == OVER_SCROLL_ALWAYS || overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) {
            if (!edgeEffectTop.isFinished) {
                val restoreCount = canvas.save()
                val width = width - paddingLeft - paddingRight
                val height = height
                canvas.rotate(0f)
                canvas.translate(paddingLeft.toFloat(), 0f)
                edgeEffectTop.setSize(width, height)
                if (edgeEffectTop.draw(canvas)) {
                    ViewCompat.postInvalidateOnAnimation(this)
                }
                canvas.restoreToCount(restoreCount)
            } else if (!edgeEffectBottom.isFinished) {
                val restoreCount = canvas.save()
                val width = width - paddingLeft - paddingRight
                val height = height
                canvas.rotate(180f)
                canvas.translate((-width - paddingLeft).toFloat(), (-height).toFloat())
                edgeEffectBottom.setSize(width, height)
                if (edgeEffectBottom.draw(canvas)) {
                    ViewCompat.postInvalidateOnAnimation(this)
                }
                canvas.restoreToCount(restoreCount)
            }
        } else {
            edgeEffectTop.finish()
            edgeEffectBottom.finish()
        }
    }

    /**
     * Rebuilds the layout if flagged, advances the scroller, then paints at the clamped offset;
     * painting and handle updates read the fields copied from calculate, so this order matters.
     */
    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        if (!::options.isInitialized) return
        // Layout is recomputed lazily on the next draw after a change; chapterText is set by
        // setData (empty before it).
        if (this.isMeasurementChanged) {
            val result = calculate(this.chapterText)

            // Raised to at least measuredHeight so totalHeight - measuredHeight, the largest
            // offset, is never negative.
            totalHeight = max(result.totalHeight, measuredHeight)
            this.csTextOffsetX = result.csTextOffsetX
            this.ruTextOffsetX = result.ruTextOffsetX
            this.ruTextOffsetY = result.ruTextOffsetY
            this.parLeftOffsetX = result.parLeftOffsetX
            this.parRightOffsetX = result.parRightOffsetX
            this.parOffsetY = result.parOffsetY
            this.lineOrdinates = result.lineOrdinates
            this.wrapCoordsCs = result.csWrapCoords
            this.wrapCoordsRu = result.ruWrapCoords
            this.spaceWidthsCs = result.csSpaceWidths
            this.spaceWidthsRu = result.ruSpaceWidths
            // Layout sets the scroll to the first real verse after leading ghosts (0 when there
            // are none); a stored ratio overrides it below.
            this.scrollOffsetY = result.preferredOffsetY
            // Handle positions are rebuilt from the stored selections because their pixel
            // coordinates change with the new wraps.
            if (this.isEditModeCs) {
                this.updateHandleCoordsCs()
            }
            if (this.isEditModeRu) {
                this.updateHandleCoordsRu()
            }
            // Example: ratio 0.5, totalHeight 4000 and measuredHeight 1000 give min(2000, 3000) =
            // 2000. The ratio is used once and then cleared.
            if (storedScrollRatioY > 0) {
                this.scrollOffsetY = min((storedScrollRatioY * totalHeight).roundToInt(), totalHeight - measuredHeight)
                storedScrollRatioY = -1f
            }
            this.isMeasurementChanged = false
        }
        if (scroller.computeScrollOffset()) {
            scrollOffsetY = scroller.currY
        }
        // A fling that ran past an end hands its current velocity to the glow on that side.
        if (scroller.isOverScrolled) {
            if (scrollOffsetY > totalHeight - measuredHeight) {
                edgeEffectBottom.onAbsorb(scroller.currVelocity.toInt())
            } else if (scrollOffsetY < 0) {
                edgeEffectTop.onAbsorb(scroller.currVelocity.toInt())
            }
        }
        val offset = offsetInsideOfBounds
        paintChapterText(canvas, offset)

        if (!scroller.isFinished) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Saves the scroll ratio, the modes and both selections; the layout is not saved and is
     * rebuilt on the next draw.
     */
    public override fun onSaveInstanceState(): InstanceState {
        return InstanceState(super.onSaveInstanceState(), this)
    }

    /**
     * Only InstanceState is handled. Chapter text and settings come from setData, which also
     * resets modes and selections, so the order of the two calls decides which values remain.
     */
    public override fun onRestoreInstanceState(data: Parcelable?) {
        if (data is InstanceState) {
            super.onRestoreInstanceState(data.superState)
            this.storedScrollRatioY = data.scrollRatioY
            isEditModeCs = data.isEditModeCs
            isEditModeRu = data.isEditModeRu
            isDictMode = data.isDictMode
            this.textSelectionCs = data.textSelectionCs
            this.textSelectionRu = data.textSelectionRu
            this.isMeasurementChanged = true
            invalidate()
        }
    }

    /**
     * Calculates new text piece layout information
     */
    private fun calculate(chapterText: List<Line>): CalculationResult {
        // Produces all layout data for the current width and settings, and also updates csPresent,
        // ruPresent and parPresent; an empty chapter gives an empty result.
        val result = CalculationResult()
        if (!::options.isInitialized) {
            return result
        }
        if (chapterText.isEmpty()) {
            csPresent = false
            ruPresent = false
            parPresent = false
            return result
        } else {
            // A language is laid out only if it is enabled and every line has non-blank text in
            // it.
            csPresent = options.showCsText && chapterText.map { it.csText }.all { !it.isBlank() }
            ruPresent = options.showRuText && chapterText.map { it.ruText }.all { !it.isBlank() }
            parPresent = options.showParallel
        }
        //Item initial positions
        var offsetY = if (csPresent) {
            paintCs.textSize = options.fontSizeCs
            paintCs.textSize * COEF_INTERLINE_CS
        } else {
            paintRu.textSize = options.fontSizeRu
            paintRu.textSize * COEF_INTERLINE_RU
        }
        //Max parallel text width (pixels)
        var maxParWidth = 0f
        paintRu.textSize = options.fontSizeRu * COEF_SIZE_PARALLEL
        // The widest single reference at the parallel size sets the parallel column width.
        if (options.showParallel) {
            //Measure every word parallel text and get the max
            maxParWidth = chapterText
                .asSequence()
                .flatMap { line -> line.parallel.asSequence() }
                .map { w -> paintRu.measureText(w) }
                .maxOrNull() ?: 0f
        }
        //Offset of the text body start from screen left margin
        //If Church Slavonic text present: calculated as the width of "ff" letters + padding
        //otherwise (only Russian): calculated as the width of "000" letters + padding
        paintCs.textSize = options.fontSizeCs * COEF_SIZE_NUMBER
        // Margin for line numbers: the width of "ff" at the Cs number size, or of "000" with
        // paintRu at its current size, plus padding; csTextOffsetX adds one more padding.
        val textStartX = (if (csPresent) paintCs.measureText("ff") else paintRu.measureText("000")) + paddingHorz
        result.csTextOffsetX = paddingHorz + textStartX
        //Width of single colum (for bi-lingual mode)
        val colWidth: Float
        // Two columns: each gets half the width after the margin, minus padding and a share of the
        // parallel column. Example: width 1000, textStartX 40, padding 10, no parallels give
        // colWidth 460, with Cs from 50 and Ru from 530.
        if (options.showCsText && options.showRuText) {
            colWidth = ((this.measuredWidth - textStartX) / 2 - 2 * paddingHorz -
                (if (parPresent) paddingHorz + (maxParWidth - paddingHorz) / 2 else 0f))
            result.ruTextOffsetX = 3 * paddingHorz + textStartX + colWidth +
                (if (parPresent) maxParWidth + paddingHorz else 0f)
            result.parLeftOffsetX = (this.measuredWidth + textStartX - maxParWidth) / 2
        } else {
            // One column takes the full width after the margin and the parallel column; with
            // parallels off the Ru offset then equals csTextOffsetX, so Ru-only text starts where
            // Cs would.
            colWidth = ((this.measuredWidth - textStartX) - 2 * paddingHorz -
                (if (parPresent) maxParWidth + paddingHorz else 0f))
            result.ruTextOffsetX = textStartX + paddingHorz +
                (if (parPresent) paddingHorz + maxParWidth else 0f)
            result.parLeftOffsetX =
                textStartX + paddingHorz + if (options.showCsText) paddingHorz + colWidth else 0f
        }
        result.parRightOffsetX = result.parLeftOffsetX + maxParWidth
        //Saving text offsets
        if (csPresent) {
            // Lines up the first-row baselines: both are drawn at ordinate plus text size, so Ru
            // moves down by the difference in sizes. Example: Cs 24 and Ru 18 give 6.
            result.ruTextOffsetY = options.fontSizeCs - options.fontSizeRu
            result.parOffsetY = options.fontSizeCs - options.fontSizeRu * COEF_SIZE_PARALLEL
        } else {
            result.ruTextOffsetY = 0f
            result.parOffsetY = options.fontSizeRu - options.fontSizeRu * COEF_SIZE_PARALLEL
        }

        // isTop follows a run of ghost lines at the chapter start shown in full-chapter mode, so
        // the initial scroll can pass over it.
        var isTop = false
        result.preferredOffsetY = 0
        //Calculating item positions (each position corresponds to item)
        for (i in chapterText.indices) {
            // Every line, ghost or not, gets an ordinate; a hidden ghost adds no height, so it
            // shares its ordinate with the next line.
            result.addPosition(i, offsetY)
            val line = chapterText[i]
            if (line.isGhost) {
                if (options.showFullChapters.not()) {
                    continue  //Skipping ghosts
                } else if (i == 0) {  //If some ghost lines in top of the page
                    isTop = true
                }
            }
            //Set distance to next element
            if (isTop && !line.isGhost) {    //Skipping ghosts only in top of page
                // The first real verse after leading ghosts becomes the initial scroll offset.
                result.preferredOffsetY = offsetY.toInt()
                isTop = false
            }

            //Calculating Church Slavonic text offset
            var csHeight = 0f // Height of Church Slavonic string (multiline)
            if (csPresent) {
                // Replace _ with ' ' inside the matched mark, so that it is not taken as a line wrap position
                val pattern = Pattern.compile(PERICOPE)
                var czString = line.csText
                val matcher = pattern.matcher(czString)
                if (matcher.find()) {
                    val sb = StringBuilder(czString)
                    val start = matcher.start()
                    val end = matcher.end()
                    val found = sb.substring(matcher.start() + 1, matcher.end() - 2)
                    sb.replace(start, end, found.replace('_', ' ') + " ")
                    czString = sb.toString()
                }
                val length = czString.length
                paintCs.textSize = options.fontSizeCs
                val fontSize = paintCs.textSize
                val fontHeight = COEF_INTERLINE_CS * fontSize //Line height
                val dashWidth = paintCs.measureText(HYPHENATOR)
                // The space width used while wrapping is shrunk to 80% of the natural width;
                // justified rows are later stretched from this minimum.
                val spaceWidth = paintCs.measureText(" ") * COEF_SPACE_SHRINK   //Modified space width for aligned mode
                var prevLineWidth = 0f  //Current line length
                val oneSymWidth = FloatArray(length)
                //Accurate measurement of symbols widths
                paintCs.getTextWidths(czString, oneSymWidth)
                // Every line gets a wrap map, even an empty one, which the hit tests use to tell a
                // laid-out line from one that is not.
                result.emptyCsWrapCoords(i)
                var lastWrapEndPos = -1
                var lastWrapStartPos = -1
                var spaceCount = 0
                var followedBySpace = true
                // Greedy line breaking: at each word start the word's width up to the next space
                // is compared with what is left of the row; a word that does not fit is hyphenated
                // or moved to the next row.
                for (j in 0 until length) {
                    if (options.fontAlignWidthCs && j == 0) {
                        result.setCsSpaceWidth(i, j, spaceWidth)
                        lastWrapStartPos = 0
                        spaceCount = 0
                    }
                    if (czString[j] == ' ') {
                        spaceCount += 1 //Spaces counter
                    }
                    var charWidth = oneSymWidth[j]
                    // A hyphenation point chosen earlier is reached: the row ends here and is
                    // marked true, so a hyphen is drawn before this index.
                    if (lastWrapEndPos == j) {
                        csHeight += options.fontSpacingCs * fontSize //Line change
                        result.addCsWrapCoords(i, j, true)
                        lastWrapStartPos = j
                        prevLineWidth = 0f
                        spaceCount = 0
                        lastWrapEndPos = -1
                    }
                    if (followedBySpace) {
                        //If adding just one more word gives us total line width larger than the max...
                        val nextSpace = czString.indexOf(' ', j)
                        val substringEnd = if (nextSpace > -1) nextSpace else length
                        val wordWidth = paintCs.measureText(czString, j, substringEnd)
                        // Example: colWidth 300, a row already 250 wide and a next word 70 wide:
                        // 320 exceeds 300, so the word must be split or moved.
                        if (wordWidth + prevLineWidth > colWidth) {
                            lastWrapEndPos = -1
                            //We need to split the word (if hyphenation enabled)
                            if (options.fontHyphenateModeCs > 0) {
                                //Remaining line width
                                val maxWidth = colWidth - prevLineWidth
                                // Hyphenation is tried only when more than two hyphen widths
                                // remain; positions are tried from the last one back, and the
                                // longest prefix that fits with its hyphen is taken.
                                if (maxWidth > 2 * dashWidth) {
                                    //Get hyphenation positions in the ending of the word
                                    val word = czString.substring(j, substringEnd)
                                    val hyphenIndexes = hyphenatorCs.hyphenateWord(word)
                                    //Find maximal available hyphenation position going down to 0
                                    for (k in hyphenIndexes.size - 1 downTo 0) {
                                        val hyphPos = hyphenIndexes[k]
                                        val hyphWord = word.substring(0, hyphPos)
                                        val currentWordWidth = paintCs.measureText(hyphWord) + dashWidth
                                        //Check if we can fit the word in line
                                        if (currentWordWidth <= maxWidth) {
                                            lastWrapEndPos = hyphPos + j
                                            if (options.fontAlignWidthCs) {
                                                // Justifies the finished row: the space left beside
                                                // the prefix, minus one pixel, is shared among the
                                                // row's spaces and stored at the row's start index.
                                                result.setCsSpaceWidth(i, lastWrapStartPos,
                                                    (if (spaceCount > 0) (maxWidth - 1 - currentWordWidth) / spaceCount else 0f) + spaceWidth)
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                            //If we cannot fit the word in line, move to next line
                            if (lastWrapEndPos < 0) {
                                csHeight += options.fontSpacingCs * fontSize //Line change
                                result.addCsWrapCoords(i, j, false)
                                if (options.fontAlignWidthCs) {
                                    // The row ends before this word with a plain wrap. Its
                                    // trailing space is drawn with no width, so that width is
                                    // added back and the gap is shared by the other spaceCount - 1
                                    // spaces. Example: colWidth 300, row 280, spaceWidth 4, five
                                    // spaces: (300 - 280 - 1 + 4) / 4 + 4 = 9.75.
                                    result.setCsSpaceWidth(i, lastWrapStartPos,
                                        (if (spaceCount > 1) (colWidth - prevLineWidth - 1 + spaceWidth) / (spaceCount - 1f) else 0f) + spaceWidth)
                                }
                                lastWrapStartPos = j
                                spaceCount = 0
                                prevLineWidth = 0f
                            }
                        } else {
                            lastWrapEndPos = -1
                        }
                        followedBySpace = false
                    }
                    // Spaces are counted at the shrunk width when justifying, except at indices 0
                    // and 1.
                    if (options.fontAlignWidthCs && j >= 2 && czString[j] == ' ') {
                        charWidth = spaceWidth   //Use modified space width
                    }
                    prevLineWidth += charWidth
                    if (czString[j] == ' ') {
                        followedBySpace = true  //Mark following word
                    }
                }
                // The last row is stretched at most to the natural space width (spaceWidth / 0.8).
                // Example: spaceWidth 4 caps its spaces at 5.
                if (options.fontAlignWidthCs && lastWrapStartPos > -1) {
                    //Set alignment for the last line
                    result.setCsSpaceWidth(i, lastWrapStartPos, min(spaceWidth / COEF_SPACE_SHRINK, spaceWidth + if (spaceCount > 0) (colWidth - prevLineWidth) / spaceCount else 0f))
                }
                // The first row takes the full interline height and each extra row fontSpacingCs
                // times the size. Example: size 20, spacing 1.5, three rows: 2 * 30 + 35 = 95.
                csHeight += fontHeight //Adding height of the last line
            }
            //Calculating russian text offset
            var ruHeight = 0f // Height of russian string (multiline)
            // Ru text is wrapped by the same procedure with the Ru paint, hyphenator, spacing and
            // justification setting.
            if (ruPresent) {
                val rusString = line.ruText
                val length = rusString.length
                paintRu.textSize = options.fontSizeRu
                val baseFontSize = paintRu.textSize
                val baseFontHeight = COEF_INTERLINE_RU * baseFontSize //Line height
                val dashWidth = paintRu.measureText(HYPHENATOR)
                val spaceWidth = paintRu.measureText(" ") * COEF_SPACE_SHRINK   //Modified space width for aligned mode
                var prevLineWidth = 0f  //Current line length
                val oneSymWidth = FloatArray(length)
                //Accurate measurement of symbols widths
                paintRu.getTextWidths(rusString, oneSymWidth)
                result.emptyRuWrapCoords(i)
                var lastWrapEndPos = -1
                var lastWrapStartPos = -1
                var spaceCount = 0
                var followedBySpace = true
                for (j in 0 until length) {
                    if (options.fontAlignWidthRu && j == 0) {
                        result.setRuSpaceWidth(i, j, spaceWidth)
                        spaceCount = 0
                        lastWrapStartPos = 0
                    }
                    if (rusString[j] == ' ') {
                        spaceCount += 1 //Spaces counter
                    }
                    var charWidth = oneSymWidth[j]
                    if (lastWrapEndPos == j) {
                        ruHeight += options.fontSpacingRu * baseFontSize  //Line change
                        result.addRuWrapCoords(i, j, true)
                        lastWrapStartPos = j
                        prevLineWidth = 0f
                        spaceCount = 0
                        lastWrapEndPos = -1
                    }
                    if (followedBySpace) {
                        //If adding just one more word gives us total line width larger than the max...
                        val nextSpace = rusString.indexOf(' ', j)
                        val substringEnd = if (nextSpace > -1) nextSpace else length
                        val wordWidth = paintRu.measureText(rusString, j, substringEnd)
                        if (wordWidth + prevLineWidth > colWidth) {
                            lastWrapEndPos = -1
                            //We need to split the word (if hyphenation enabled)
                            if (options.fontHyphenateModeRu > 0) {
                                //Remaining line width
                                val maxWidth = colWidth - prevLineWidth
                                if (maxWidth > 2 * dashWidth) {
                                    //Get hyphenation positions in the ending of the word
                                    val word = rusString.substring(j, substringEnd)
                                    val hyphenIndexes = hyphenatorRu.hyphenateWord(word)
                                    //Find maximal available hyphenation position going down to 0
                                    for (k in hyphenIndexes.size - 1 downTo 0) {
                                        val hyphPos = hyphenIndexes[k]
                                        val hyphWord = word.substring(0, hyphPos)
                                        val currentWordWidth = paintRu.measureText(hyphWord) + dashWidth
                                        //Check if we can fit the word in line
                                        if (currentWordWidth <= maxWidth) {
                                            lastWrapEndPos = hyphPos + j
                                            if (options.fontAlignWidthRu) {
                                                result.setRuSpaceWidth(i, lastWrapStartPos,
                                                    (if (spaceCount > 0) (maxWidth - 1 - currentWordWidth) / spaceCount else 0f) + spaceWidth)
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                            //If we cannot fit the word in line, move to next line
                            if (lastWrapEndPos < 0) {
                                ruHeight += options.fontSpacingRu * baseFontSize  //Line change
                                result.addRuWrapCoords(i, j, false)
                                if (options.fontAlignWidthRu) {
                                    result.setRuSpaceWidth(i, lastWrapStartPos,
                                        (if (spaceCount > 1) (colWidth - prevLineWidth - 1 + spaceWidth) / (spaceCount - 1f) else 0f) + spaceWidth)
                                }
                                lastWrapStartPos = j
                                prevLineWidth = 0f
                                spaceCount = 0
                            }
                        } else {
                            lastWrapEndPos = -1
                        }
                        followedBySpace = false
                    }
                    if (options.fontAlignWidthRu && j >= 2 && rusString[j] == ' ') {
                        charWidth = spaceWidth   //Use modified space width
                    }
                    prevLineWidth += charWidth
                    if (rusString[j] == ' ') {
                        followedBySpace = true  //Mark following word
                    }
                }
                if (options.fontAlignWidthRu && lastWrapStartPos > -1) {
                    //Set alignment for the last line
                    result.setRuSpaceWidth(i, lastWrapStartPos, min(spaceWidth / COEF_SPACE_SHRINK, spaceWidth + if (spaceCount > 0) (colWidth - prevLineWidth) / spaceCount else 0f))
                }
                ruHeight += baseFontHeight  //Adding height of the last line
            }
            // A verse is as tall as its taller language, so both columns start each verse at the
            // same ordinate.
            offsetY += max(csHeight, ruHeight)
        }
        offsetY += paddingVert
        // A closing ordinate at index size marks the end of the last verse; hit tests and painting
        // read ordinate l + 1 as the bottom of verse l.
        result.addPosition(chapterText.size, offsetY)
        //Total view height required for the whole text to be fully displayed in vertical direction
        result.totalHeight = offsetY.toInt()
        return result
    }

    // Saved state holder

    class InstanceState : BaseSavedState {

        /**
         * Stored as a fraction of the total height so the position survives a layout with another
         * width or font.
         */
        val scrollRatioY: Float
        val isEditModeCs: Boolean
        val isEditModeRu: Boolean
        val isDictMode: Boolean
        /**
         * Selections are stored as four-int arrays from TextSelection.toIntArray; reading back
         * allocates exactly four ints.
         */
        val textSelectionCs: TextSelection?
        val textSelectionRu: TextSelection?

        constructor(superState: Parcelable?, view: ReaderPageView) : super(superState) {
            scrollRatioY = view.getScrollRatio()
            isEditModeCs = view.isEditModeCs
            isEditModeRu = view.isEditModeRu
            isDictMode = view.isDictMode
            textSelectionCs = view.textSelectionCs
            textSelectionRu = view.textSelectionRu
        }

        /**
         * Reads the fields in the order writeToParcel writes them; each selection comes after a
         * presence flag.
         */
        constructor(parcel: Parcel) : super(parcel) {
            scrollRatioY = parcel.readFloat()
            isEditModeCs = parcel.readBooleanComp()
            isEditModeRu = parcel.readBooleanComp()
            isDictMode = parcel.readBooleanComp()
            textSelectionCs = if (parcel.readBooleanComp()) {
                TextSelection(IntArray(4).apply { parcel.readIntArray(this) })
            } else {
                null
            }
            textSelectionRu = if (parcel.readBooleanComp()) {
                TextSelection(IntArray(4).apply { parcel.readIntArray(this) })
            } else {
                null
            }
        }

        /**
         * Booleans are stored as ints with 1 for true; any other value reads back as false.
         */
        private fun Parcel.writeBooleanComp(data: Boolean) {
            this.writeInt(if (data) 1 else 0)
        }

        private fun Parcel.readBooleanComp(): Boolean {
            return this.readInt() == 1
        }

        /**
         * Superclass state comes first, then the scroll ratio, the three mode flags, and for each
         * selection a flag followed by its array only when present.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            super.writeToParcel(dest, flags)
            dest?.apply {
                this.writeFloat(scrollRatioY)
                this.writeBooleanComp(isEditModeCs)
                this.writeBooleanComp(isEditModeRu)
                this.writeBooleanComp(isDictMode)
                val textSelectionCs = textSelectionCs
                this.writeBooleanComp(textSelectionCs != null)
                textSelectionCs?.toIntArray()?.apply { writeIntArray(this) }
                val textSelectionRu = textSelectionRu
                this.writeBooleanComp(textSelectionRu != null)
                textSelectionRu?.toIntArray()?.apply { writeIntArray(this) }
            }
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

    // Text selection handle

    private inner class SelectionHandle(private val drawable: Drawable) {
        /**
         * Intrinsic size of the handle drawable, used for its bounds; every position in this class
         * is in content coordinates, scroll included.
         */
        private val width = drawable.intrinsicWidth
        private val height = drawable.intrinsicHeight

        /**
         * Middle of the character the handle sits on; drags probe the text at center plus the drag
         * delta.
         */
        val center = PointF(0f, 0f)
        /**
         * Distances a drag must cover in each direction before the handle tries the next
         * character; zero or less disables that direction.
         */
        private var thresholdLeft = 0f
        private var thresholdTop = 0f
        private var thresholdRight = 0f
        private var thresholdBottom = 0f

        /**
         * The start handle hangs below and to the left of x, its right edge one pixel past x; the
         * end handle begins one pixel right of x. y is the top of the drawable.
         */
        fun setCoords(start: Boolean, x: Int, y: Int) {
            if (start) {
                drawable.setBounds(x - width + 1, y, x + 1, y + height)
            } else {
                drawable.setBounds(x + 1, y, x + width + 1, y + height)
            }
        }

        fun setCenter(x: Float, y: Float) {
            center.x = x
            center.y = y
        }

        fun setDragThreshold(left: Float, top: Float, right: Float, bottom: Float) {
            this.thresholdLeft = left
            this.thresholdTop = top
            this.thresholdRight = right
            this.thresholdBottom = bottom
        }

        /**
         * Example: with thresholdLeft 12, a horizontal drag of -12 breaches it; a drag of +30
         * breaches only if thresholdRight is positive and at most 30.
         */
        fun isThresholdBreached(pathX: Float, pathY: Float): Boolean {
            return (thresholdLeft > 0 && -pathX >= thresholdLeft)
                    || (thresholdTop > 0 && -pathY >= thresholdTop)
                    || (thresholdRight > 0 && pathX >= thresholdRight)
                    || (thresholdBottom > 0 && pathY >= thresholdBottom)
        }

        /**
         * The point must be in content coordinates, like the bounds.
         */
        fun contains(x: Int, y: Int): Boolean {
            return drawable.bounds.contains(x, y)
        }

        /**
         * Translating by -offsetY puts the bounds, kept in content space, at the right place on
         * screen.
         */
        fun draw(canvas: Canvas, offsetY: Float) {
            canvas.save()
            canvas.translate(0f, -offsetY)
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    private inner class CalculationResult {

        /**
         * Content height including the title band and bottom padding; onDraw raises it to at least
         * the view height.
         */
        var totalHeight: Int = 0

        var parLeftOffsetX: Float = 0f
        var parRightOffsetX: Float = 0f
        var parOffsetY: Float = 0f
        /**
         * Ordinates keyed by line index, with one extra key at the line count; calculate adds keys
         * in increasing order, so index and key match.
         */
        val lineOrdinates = SparseArray<Float>()

        /**
         * Offset of the first real verse when leading ghost lines are shown, else 0.
         */
        var preferredOffsetY: Int = 0

        var csTextOffsetX: Float = 0f
        var ruTextOffsetX: Float = 0f
        var ruTextOffsetY: Float = 0f

        /**
         * Per line, a map from each character index that starts a new row to whether a hyphen is
         * drawn before it.
         */
        val csWrapCoords = SparseArray<SparseBooleanArray>()
        val ruWrapCoords = SparseArray<SparseBooleanArray>()

        /**
         * Per line, the justified space width of each row, keyed by the row's first character
         * index.
         */
        val csSpaceWidths = SparseArray<SparseArray<Float>>()
        val ruSpaceWidths = SparseArray<SparseArray<Float>>()

        fun addPosition(line: Int, y: Float) {
            lineOrdinates.put(line, y)
        }

        /**
         * append is meant for keys above all existing ones, which the left-to-right wrapping loop
         * supplies.
         */
        fun addCsWrapCoords(line: Int, index: Int, needMark: Boolean) {
            if (csWrapCoords.indexOfKey(line) < 0) {
                csWrapCoords.put(line, SparseBooleanArray())
            }
            csWrapCoords[line].append(index, needMark)
        }

        /**
         * Replaces any earlier map for the line with an empty one.
         */
        fun emptyCsWrapCoords(line: Int) {
            csWrapCoords.put(line, SparseBooleanArray())
        }

        fun addRuWrapCoords(line: Int, index: Int, needMark: Boolean) {
            if (ruWrapCoords.indexOfKey(line) < 0) {
                ruWrapCoords.put(line, SparseBooleanArray())
            }
            ruWrapCoords[line].append(index, needMark)
        }

        fun emptyRuWrapCoords(line: Int) {
            ruWrapCoords.put(line, SparseBooleanArray())
        }

        /**
         * put overwrites, so the value set at index 0 when a line starts is replaced once that row
         * is justified.
         */
        fun setCsSpaceWidth(line: Int, index: Int, value: Float) {
            if (csSpaceWidths.indexOfKey(line) < 0) {
                csSpaceWidths.put(line, SparseArray())
            }
            csSpaceWidths[line].put(index, value)
        }

        fun setRuSpaceWidth(line: Int, index: Int, value: Float) {
            if (ruSpaceWidths.indexOfKey(line) < 0) {
                ruSpaceWidths.put(line, SparseArray())
            }
            ruSpaceWidths[line].put(index, value)
        }
    }
}
