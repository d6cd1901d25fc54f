/*
 * Lays out and draws a chapter as numbered entries, each with a CS text column and an RU text
 * column placed side by side or alone, and lets the user scroll it and pick a CS word in
 * dictionary mode. setData loads the reader settings, hyphenators and text, then marks the layout
 * dirty. The next onDraw runs calculate, which produces per-entry top ordinates, row-break maps
 * and justified space widths. paintChapterText and getItemAt both read those maps, so they stay in
 * step with the last layout. Touches pass through onTouchEvent to a GestureDetector, which moves
 * scrollOffsetY directly or drives an OverScroller that computeScroll and onDraw read back.
 * setData must run before any drawing or touch handling, because options, the hyphenators and the
 * callback are only assigned there.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Region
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

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.tormetec.bibcs4.R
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
 * Interline coefficient for RU text
 */
private const val COEF_INTERLINE_RU = 2.0f

/**
 * Interline coefficient for CS text
 */
private const val COEF_INTERLINE_CS = 1.75f

/**
 * Size coefficient for titles
 */
private const val COEF_SIZE_TITLE = 1f

/**
 * Multiplies size of parallels by this coefficient
 */
private const val COEF_SIZE_PARALLEL = 0.85f

/**
 * Coefficient for the scroll distance
 */
private const val COEF_SCROLL_DISTANCE = 0.8f

/**
 * Coefficient applied to text size when shrinking
 */
private const val COEF_SPACE_SHRINK = 0.8f

/**
 * Characters treated as word boundaries: getItemAt grows a selection only across characters
 * outside this set, and dictionary mode draws these in the regular colour without underline.
 */
private const val punctuation = "!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t "

// Characters that are appended to the end of a selected word
private const val WORD_TAIL_CHARS = "#\$%&+12345678<=>?@C\\^_bcdg~\u20ac\u2022"

/**
 * Scale from the font's normal space width to the base space width used for width alignment;
 * calculate divides by it again to cap the spacing of an entry's last row at one normal space.
 */
private const val SPACE_MULTIPLIER = 0.8F

/**
 * Only the two-argument constructor exists, so the view is built by layout inflation or with
 * explicit attributes.
 */
class ReaderParallelView(context: Context, attrs: AttributeSet)
    : View(context, attrs) {

    /**
     * Assigned only in setData; onDraw returns early until then, while getItemAt reads it
     * directly.
     */
    internal lateinit var options: ReaderSettings
    /**
     * One Line per numbered entry; list indices are the keys of lineOrdinates and of the wrap and
     * space-width maps.
     */
    internal var text: List<Line> = emptyList()
    /**
     * Changing the mode clears the pressed-word highlight and redraws; assigning the current value
     * does nothing.
     */
    var isDictMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                isDictWordPressed = false; invalidate()
            }
        }

    /**
     * Receives the selected word when a dictionary-mode tap lands on a word.
     */
    private lateinit var communicationCallback: FragmentCommunicationCallback
    private var title: String = ""
    /**
     * Paddings are 5 and 8 density-independent pixels: at 320 dpi, paddingHorz = 5 * 320 / 160 =
     * 10 px and paddingVert = 16 px.
     */
    private val dpi: Int
    private val paddingVert: Float
    private val paddingHorz: Float
    private val paintRu: Paint
    private val paintCs: Paint
    private val paintSelection: Paint

    /**
     * Scroll position as a fraction of totalHeight, kept across a relayout; onDraw applies it only
     * when it is above zero and then resets it to -1.
     */
    private var storedScrollRatioY: Float = 0F
    private var ruPresent: Boolean = false
    private var csPresent: Boolean = false
    private var ruTextOffsetX: Float = 0F
    private var csTextOffsetX: Float = 0F
    private var canvasHeight: Int = 0
    private var canvasWidth: Int = 0
    /**
     * Key is the entry index and value is its top y in content coordinates; calculate adds one
     * more key, text.size, holding the content bottom, so entries i and i + 1 bracket entry i.
     */
    private var lineOrdinates: SparseArray<Float> = SparseArray()
    /**
     * Per entry, keys are character indices where a new row starts; the value is true when the
     * break came from hyphenation, so a hyphen is drawn before it, and false for a break before a
     * whole word.
     */
    private var wrapCoordsCs: SparseArray<SparseBooleanArray> = SparseArray()
    private var wrapCoordsRu: SparseArray<SparseBooleanArray> = SparseArray()
    /**
     * Per entry, keys are character indices that start a spacing run (index 0 or a row start); the
     * value is the width used for every space from that index up to the next key.
     */
    private var spaceWidthsCs: SparseArray<SparseArray<Float>> = SparseArray()
    private var spaceWidthsRu: SparseArray<SparseArray<Float>> = SparseArray()
    private var totalHeight: Int = 1
    /**
     * A drag can push this outside 0..totalHeight - measuredHeight; drawing and the scrollbar use
     * the clamped value, and lifting the finger snaps it back.
     */
    private var scrollOffsetY: Int = 0
    /**
     * Set by setData, by size changes and by state restore; onDraw clears it after recomputing the
     * layout.
     */
    private var isMeasurementChanged: Boolean = false
    /**
     * Sign of the latest fling or smooth scroll; 1 means moving towards the top. computeScroll
     * uses it to choose which edge glow absorbs.
     */
    private var scrollDirection: Int = 0

    /**
     * Each glow absorbs a velocity once per overscroll; releaseEdgeEffects clears both flags.
     */
    private var isEdgeEffectTopActive: Boolean = false
    private var isEdgeEffectBottomActive: Boolean = false

    /**
     * Range in the CS text of the word picked in dictionary mode; getItemAt writes it, and
     * selectedText and the highlight read it.
     */
    private var textSelectionCs: TextSelection? = null
    /**
     * True from a touch-down on a word until the next scroll, fling, tap-up or finger lift; the
     * filled highlight is painted only while it holds.
     */
    private var isDictWordPressed = false

    /**
     * Built in setData with hyphenate mode 2 passed as the constructor flag; calculate consults
     * them only when the mode is above 0.
     */
    private lateinit var hyphenatorCs: Hyphenator
    private lateinit var hyphenatorRu: Hyphenator

    private val edgeEffectTop: EdgeEffect
    private val edgeEffectBottom: EdgeEffect
    private val scroller: OverScroller
    private val gestureDetector: GestureDetector

    /**
     * Example: totalHeight 3000 and measuredHeight 1000 give a range of 0..2000, so 2300 becomes
     * 2000 and -50 becomes 0.
     */
    private fun getOffsetInsideOfBounds(): Int =
            if (scrollOffsetY > totalHeight - measuredHeight) {
                totalHeight - measuredHeight
            } else if (scrollOffsetY < 0) {
                0
            } else {
                scrollOffsetY
            }

    /**
     * Walks every entry from startLine to endLine: the first entry is cut from startIndex, the
     * last up to endIndex inclusive, and entries in between are kept whole. The pieces are joined
     * with newlines, and the result is empty when there is no selection.
     */
    val selectedText: String
        get() = textSelectionCs
                ?.let { sel ->
                    (sel.startLine..sel.endLine).map { line ->
                        val text = text[line].let {
                            // The mark is rewritten exactly as in getItemAt, because the selection
                            // indices were computed against that rewritten string.
                            val pattern = Pattern.compile(PERICOPE)
                            val m = pattern.matcher(it.csText)
                            if (m.find()) {
                                val sb = StringBuilder(it.csText)
                                // The substring drops the opening parenthesis and the closing ")
                                // ", and underscores become spaces: "(За?a_b.) rest" becomes "За?a
                                // b. rest".
                                val group = sb.substring(m.start() + 1, m.end() - 2).replace('_', ' ')
                                sb.replace(m.start(), m.end(), "$group ")
                                sb.toString()
                            } else {
                                it.csText
                            }
                        }
                        // Entries after the first start at column 0, and entries before the last
                        // run to their end.
                        val from = if (line > sel.startLine) {
                            0
                        } else {
                            sel.startIndex
                        }
                        val to = if (line < sel.endLine) {
                            text.length
                        } else {
                            // endIndex is inclusive, hence the + 1 for substring.
                            sel.endIndex + 1
                        }
                        text.substring(from, to)
                    }.joinToString("\n")
                }
                ?: ""


    init {
        dpi = resources.displayMetrics.densityDpi
        paddingHorz = 5F * dpi / DisplayMetrics.DENSITY_DEFAULT
        paddingVert = 8F * dpi / DisplayMetrics.DENSITY_DEFAULT
        scroller = OverScroller(context)
        paintCs = generatePaint()
        paintRu = generatePaint()
        // Theme accent colour with alpha 143 of 255, so the text under the highlight stays
        // visible.
        paintSelection = generatePaint().apply {
            val value = TypedValue()
            context.theme.resolveAttribute(R.attr.colorAccent, value, true)
            color = ColorUtils.setAlphaComponent(value.data, 143)
            style = Paint.Style.FILL
        }
        // -1 means no saved ratio, so the first layout starts at the offset calculate prefers.
        storedScrollRatioY = -1F
        edgeEffectTop = EdgeEffect(context)
        edgeEffectBottom = EdgeEffect(context)
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            // Stops any glow and fling. In dictionary mode it hit-tests the touch, which also
            // writes textSelectionCs, and shows the pressed highlight when the character at the
            // returned index is not punctuation. Returning true keeps the rest of the gesture
            // coming.
            override fun onDown(e: MotionEvent): Boolean {
                releaseEdgeEffects()
                scroller.forceFinished(true)
                if (isDictMode) {
                    // getItemAt works in content coordinates, so the scroll offset is added to the
                    // view y.
                    getItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD)?.let {
                        if (text[it.x].csText[it.y] !in punctuation) {
                            isDictWordPressed = true
                            invalidate()
                        }
                    }
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                releaseEdgeEffects()
            }

            // distanceY is positive when the finger moves up, so the offset grows. Past either end
            // the matching glow is pulled by the distance as a fraction of the view height, and
            // the overshoot is kept until touch release clamps it.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                resetTouchFeedback()
                scrollOffsetY += distanceY.toInt()
                if (scrollOffsetY > totalHeight - measuredHeight) {
                    edgeEffectBottom.onPull(distanceY / measuredHeight)
                    isEdgeEffectBottomActive = true
                }
                if (scrollOffsetY < 0) {
                    edgeEffectTop.onPull(-distanceY / measuredHeight)
                    isEdgeEffectTopActive = true
                }
                // awakenScrollBars returns true when it has already scheduled a redraw; otherwise
                // the view asks for one itself.
                if (!awakenScrollBars(scroller.duration)) {
                    invalidate()
                }
                return true
            }

            // A downward finger gives a positive velocityY, so the scroller gets the negated
            // value, and scrollDirection 1 marks motion towards the top.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                resetTouchFeedback()
                releaseEdgeEffects()
                scrollDirection = if (velocityY > 0) 1 else -1
                // Bounds 0..totalHeight - measuredHeight keep the fling inside the content; no
                // overscroll distance is given.
                scroller.fling(0, scrollOffsetY, 0, (-velocityY).toInt(), 0, 0, 0, totalHeight - measuredHeight)
                if (!awakenScrollBars(scroller.duration)) {
                    invalidate()
                }
                return true
            }

            // In dictionary mode it repeats the hit-test at the tap point. If the tap lands on a
            // word, the selected text goes to the callback and dictionary mode is left, which also
            // clears the pressed state.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (isDictMode) {
                    getItemAt(e.x, e.y + scrollOffsetY, IFMode.SET_WORD)?.let {
                        if (text[it.x].csText[it.y] !in punctuation) {
                            communicationCallback.searchDictWord(selectedText)
                            isDictMode = false
                        }
                    }
                }
                resetTouchFeedback()
                return true
            }

        })
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = false
    }

    /**
     * Sign applied to the smooth-scroll step: UP lowers scrollOffsetY and DOWN raises it.
     */
    enum class ScrollDirection(val multiplier: Int) {
        UP(-1),
        DOWN(1)
    }

    /**
     * Parcel layout: the scroll ratio as a float, the dictionary-mode flag and a selection-present
     * flag as ints, then the selection's int array. Both constructors and writeToParcel must keep
     * this order.
     */
    class InstanceState : BaseSavedState {
        val scrollRatioY: Float
        val textSelectionCs: TextSelection?
        val isDictMode: Boolean

        constructor(parcel: Parcel) : super(parcel) {
            this.scrollRatioY = parcel.readFloat()
            this.isDictMode = parcel.readBooleanComp()
            // Reading fills a fixed four-int array, so the array written from TextSelection must
            // have exactly that length.
            this.textSelectionCs = if (parcel.readBooleanComp()) {
                parcel.takeIf { true }
                        ?.let {
                            intArrayOf(0, 0, 0, 0).apply { it.readIntArray(this) }
                        }
                        ?.let {
                            TextSelection(it)
                        }
            } else {
                null
            }
        }

        constructor(superState: Parcelable?, view: ReaderParallelView) : super(superState) {
            // Stores position relative to content height, e.g. offset 1500 of 6000 gives 0.25, so
            // it can be restored after a relayout with another height.
            this.scrollRatioY = if (view.totalHeight > 0) view.scrollOffsetY.toFloat() / view.totalHeight else -1F
            this.isDictMode = view.isDictMode
            this.textSelectionCs = view.textSelectionCs
        }

        /**
         * Booleans are written as 1 or 0 ints and read back as "== 1".
         */
        private fun Parcel.writeBooleanComp(data: Boolean) {
            if (data) writeInt(1) else writeInt(0)
        }

        private fun Parcel.readBooleanComp(): Boolean = readInt() == 1

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            super.writeToParcel(dest, flags)
            dest?.let { parcel ->
                parcel.writeFloat(scrollRatioY)
                parcel.writeBooleanComp(isDictMode)
                parcel.writeBooleanComp(textSelectionCs != null)
                textSelectionCs?.let {
                    it.toIntArray()?.let { parcel.writeIntArray(it) }
                }
            }
        }

        /**
         * Android finds the Parcelable factory through the companion named CREATOR.
         */
        companion object CREATOR : Parcelable.Creator<InstanceState> {
            override fun createFromParcel(parcel: Parcel): InstanceState =
                    InstanceState(parcel)

            override fun newArray(size: Int): Array<InstanceState?> =
                    arrayOfNulls(size)
        }
    }

    /**
     * Collects one full layout so onDraw can swap every map in at once. calculate fills it inside
     * apply, where names it does not declare, such as csPresent and ruPresent, resolve to the
     * view's own fields.
     */
    private inner class CalculationResult {
        var csTextOffsetX: Float = 0F
        var ruTextOffsetX: Float = 0F
        var totalHeight: Int = 0
        var prefferedOffsetY: Int = 0
        val lineOrdinates: SparseArray<Float> = SparseArray()
        val csWrapCoords: SparseArray<SparseBooleanArray> = SparseArray()
        val ruWrapCoords: SparseArray<SparseBooleanArray> = SparseArray()
        val csSpaceWidths: SparseArray<SparseArray<Float>> = SparseArray()
        val ruSpaceWidths: SparseArray<SparseArray<Float>> = SparseArray()

        fun addPosition(line: Int, y: Float) {
            lineOrdinates.put(line, y)
        }

        /**
         * The inner map is created on first use; append is cheapest for rising keys, which
         * calculate's forward scan supplies.
         */
        fun addCsWrapCoords(line: Int, index: Int, needMark: Boolean) {
            if (csWrapCoords.indexOfKey(line) < 0) {
                csWrapCoords.put(line, SparseBooleanArray())
            }
            csWrapCoords[line].append(index, needMark)
        }

        /**
         * Gives an entry an empty map even when it has no breaks; getItemAt returns null for an
         * entry without one.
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
         * put overwrites, so a later width for the same run start replaces the earlier one.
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

    /**
     * Shared base for the CS, RU and selection paints: anti-aliased, left-aligned, hairline
     * stroke.
     */
    private fun generatePaint(): Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.LEFT
        strokeWidth = 0F
    }

    /**
     * On lift or cancel it drops the glows and pressed highlight and snaps a dragged overshoot
     * back inside the content.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if ((event.action == MotionEvent.ACTION_CANCEL)
                || (event.action == MotionEvent.ACTION_UP)) {
            releaseEdgeEffects()
            resetTouchFeedback()
            scrollOffsetY = getOffsetInsideOfBounds()
            ViewCompat.postInvalidateOnAnimation(this)
        }
        // Because of the short-circuit, the gesture detector sees the event only when View's own
        // handling does not consume it.
        return (super.onTouchEvent(event) || gestureDetector.onTouchEvent(event))
    }

    private fun resetTouchFeedback() {
        isDictWordPressed = false; invalidate()
    }

    /**
     * Extent is the view height and range is totalHeight, so the scrollbar thumb covers
     * measuredHeight / totalHeight of the track.
     */
    override fun computeVerticalScrollExtent(): Int = measuredHeight

    override fun computeVerticalScrollOffset(): Int = getOffsetInsideOfBounds()

    override fun computeVerticalScrollRange(): Int = totalHeight

    /**
     * Pulls the scroller's position into scrollOffsetY each frame and keeps posting frames until
     * the animation ends.
     */
    override fun computeScroll() {
        super.computeScroll()
        var needsInvalidate = false
        // When the scroller reports overscroll, its velocity is absorbed into one glow chosen by
        // position and scrollDirection; the active flag stops a second absorb.
        if (scroller.computeScrollOffset()) {
            scrollOffsetY = scroller.currY
            if (scroller.isOverScrolled) {
                if (scrollOffsetY > 0 && scrollDirection > 0 && !isEdgeEffectTopActive) {
                    edgeEffectTop.onAbsorb(scroller.currVelocity.toInt())
                    needsInvalidate = true
                    isEdgeEffectTopActive = true
                } else if (scrollOffsetY < totalHeight - measuredHeight && scrollDirection < 0 && !isEdgeEffectBottomActive) {
                    edgeEffectBottom.onAbsorb(scroller.currVelocity.toInt())
                    needsInvalidate = true
                    isEdgeEffectBottomActive = true
                }
            }
        }
        if (!scroller.isFinished) {
            needsInvalidate = true
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Scrolls one page step up or down with an animation, clamped to the content.
     */
    fun smoothScroll(direction: ScrollDirection) {
        resetTouchFeedback()
        releaseEdgeEffects()
        // Example: canvasHeight 1000 gives delta 800, or -800 for UP.
        val delta = (direction.multiplier * canvasHeight * COEF_SCROLL_DISTANCE).toInt()
        // Clamps to the room left: with offset 4500, totalHeight 6000 and measuredHeight 1000,
        // only 500 remains.
        val distance = if (delta < 0) max(-scrollOffsetY, delta) else min(totalHeight - measuredHeight - scrollOffsetY, delta)
        // A full step takes 2000 ms and shorter ones take proportionally less: 500 * 2000 / 800 =
        // 1250 ms in integer arithmetic.
        val duration = if (delta != 0) distance * 2000 / delta else 0
        scrollDirection = if (distance == 0) 0 else if (distance < 0) -1 else 1
        scroller.startScroll(0, scrollOffsetY, 0, distance, duration)
        if (distance != 0) {
            if (!awakenScrollBars(duration)) {
                invalidate()
            }
        }
    }

    /**
     * Ends both glows and clears their flags so the next overscroll can absorb again.
     */
    private fun releaseEdgeEffects() {
        isEdgeEffectTopActive = false
        isEdgeEffectBottomActive = false
        edgeEffectTop.onRelease()
        edgeEffectBottom.onRelease()
    }

    /**
     * Starts a new chapter: the settings load first because the hyphenators read their modes from
     * them. The view then scrolls to the top, leaves dictionary mode, starts an empty selection,
     * stops any running scroll and waits for the next draw to lay out.
     */
    fun setData(title: String, text: List<Line>, callback: FragmentCommunicationCallback) {
        communicationCallback = callback
        // Options must be loaded before the hyphenators, which read their modes from them.
        options = OptionsManager.getReaderSettings(context)
        hyphenatorCs = CsHyphenator(options.fontHyphenateModeCs == 2)
        hyphenatorRu = RuHyphenator(options.fontHyphenateModeRu == 2)

        this.title = title
        this.text = text
        // 0 fails onDraw's "> 0" test, so the new chapter starts at the offset calculate prefers,
        // which is 0.
        storedScrollRatioY = 0F
        isDictMode = false
        textSelectionCs = TextSelection()
        paintCs.typeface = options.fontCs
        setBackgroundColor(options.colorBackground)
        isMeasurementChanged = true
        scroller.abortAnimation()
        invalidate()
    }

    /**
     * Records the measured size and marks the layout dirty only when it differs from the last one.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val newHeight = MeasureSpec.getSize(heightMeasureSpec)
        val newWidth = MeasureSpec.getSize(widthMeasureSpec)
        if (newWidth != canvasWidth || newHeight != canvasHeight) {
            canvasWidth = newWidth
            canvasHeight = newHeight
            isMeasurementChanged = true
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Saves the relative position before the relayout: offset 2000 of 8000 is 0.25, and onDraw
     * maps it onto the new height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        storedScrollRatioY = if (totalHeight > 0) scrollOffsetY.toFloat() / totalHeight else -1F
        isMeasurementChanged = true
    }

    /**
     * Hit-test modes for getItemAt; SET_WORD widens a hit to the whole word.
     */
    enum class IFMode {
        SET_WORD
    }

    /**
     * Maps a point in content coordinates to an entry and the end index of the word under it, and
     * records that word in textSelectionCs. It returns null when no layout exists, when the point
     * is outside every entry or row, or when nothing under x is hit.
     */
    fun getItemAt(x: Float, y: Float, mode: IFMode): Point? {
        // With width alignment on, an empty space map means calculate has not run yet.
        if (options.fontAlignWidthCs && spaceWidthsCs.size() == 0) return null
        paintCs.textSize = options.fontSizeCs
        val csLineHeight = paintCs.textSize * options.fontSpacingCs
        val csHyphenWidth = paintCs.measureText(HYPHENATOR)
        // Finds i with ordinate(i) <= y < ordinate(i + 1); the sentinel bottom entry closes the
        // range for the last entry.
        val line = lineOrdinates
                .let { lineOrdinates ->
                    (0 until max(0, lineOrdinates.size() - 1))
                            .find { y >= lineOrdinates.valueAt(it) && y < lineOrdinates.valueAt(it + 1) }
                            ?.let { lineOrdinates.keyAt(it) }
                            ?: -1
                }.takeIf { it in 0..text.size - 1 }
                ?: return null
        // The text is rewritten as in selectedText, so the stored indices match the text that
        // selectedText slices.
        var dataCs = text[line].csText
        val pattern = Pattern.compile(PERICOPE)
        val m = pattern.matcher(dataCs)
        if (m.find()) {
            val sb = StringBuilder(dataCs)
            val group = sb.substring(m.start() + 1, m.end() - 2).replace('_', ' ')
            sb.replace(m.start(), m.end(), "$group ")
            dataCs = sb.toString()
        }
        val lenCs = dataCs.length
        val wrapCoordCs = wrapCoordsCs.get(line) ?: return null
        if (options.fontAlignWidthCs && spaceWidthsCs.size() == 0) return null
        // Per-character widths; in alignment mode each space then takes its run's width, the same
        // values paintChapterText advances by.
        val wordWidthsCs = FloatArray(lenCs).apply { paintCs.getTextWidths(dataCs, this) }
        if (options.fontAlignWidthCs) {
            spaceWidthsCs[line]?.let { spacesCs ->
                var spaceWidthCs: Float = paintCs.measureText(" ")
                for (i in 0 until lenCs) {
                    if (spacesCs.indexOfKey(i) >= 0) {
                        spaceWidthCs = spacesCs[i]
                    }
                    if (dataCs[i] == ' ') {
                        wordWidthsCs[i] = spaceWidthCs
                    }
                }
            } ?: return null
        }
        val offsetYCs = lineOrdinates[line]
        // Row within the entry. With textSize 40 and spacing 1.5 a row is 60 px, so 130 px below
        // the top gives row 2; a row beyond the last break fails.
        val startLine = ((y - offsetYCs) / csLineHeight).toInt().takeIf { it <= wrapCoordCs.size() }
                ?: return null
        // Row r spans from break r - 1 (or 0) to just before break r (or the text end). With
        // breaks at 20 and 45 and length 60, row 1 covers 20..44.
        val startCs = if (startLine == 0) 0 else wrapCoordCs.keyAt(startLine - 1)
        val endCs = if (startLine == wrapCoordCs.size()) lenCs - 1 else wrapCoordCs.keyAt(startLine) - 1
        var offsetCs = 0F
        var offsetIndex = -1
        var index = startCs
        while (index <= endCs) {
            // 2 if the next character starts a hyphenated row, 1 for a plain break, else 0; a
            // hyphen's width widens the hit box of the last character before it.
            val hyphenCs = if (wrapCoordCs.indexOfKey(index + 1) >= 0) {
                if (wrapCoordCs.get(index + 1)) 2 else 1
            } else {
                0
            }
            if (x >= csTextOffsetX + offsetCs
                    && x < wordWidthsCs[index] + offsetCs + (if (hyphenCs == 2) csHyphenWidth else 0F) + csTextOffsetX) {
                // Returns null when the hit character is the last of a row that ends in a plain
                // break.
                if (!wrapCoordCs.get(index + 1, true)) return null

                var wordStart = index
                if (mode == IFMode.SET_WORD && dataCs[index] !in punctuation) {
                    var wordLine = startLine
                    // Walks back to the word start, also across earlier rows, counting rows
                    // crossed so a word split by hyphenation is chosen whole.
                    while (wordStart > 0 && dataCs[wordStart - 1] !in punctuation) {
                        if (wrapCoordCs.indexOfKey(wordStart) >= 0) {
                            wordLine--
                        }
                        wordStart--
                    }
                    val wordStartX = ((if (wordLine == 0) 0 else wrapCoordCs.keyAt(wordLine - 1)) until wordStart)
                            .sumByDouble { wordWidthsCs[it].toDouble() }
                }
                textSelectionCs?.setStart(line, wordStart)

                // Extends forward to the last non-boundary character, which may lie on a later
                // row.
                var wordEnd = index
                if (mode == IFMode.SET_WORD && dataCs[index] !in punctuation) {
                    while (wordEnd < lenCs - 1 && dataCs[wordEnd + 1] !in punctuation) {
                        wordEnd++
                    }
                }
                // Appends trailing characters from WORD_TAIL_CHARS, but only those within the
                // current row.
                while (wordEnd + 1 <= endCs && dataCs[wordEnd + 1] in WORD_TAIL_CHARS) {
                    wordEnd++
                }
                textSelectionCs?.setEnd(line, wordEnd)

                offsetIndex = wordEnd
                break
            }
            offsetCs += wordWidthsCs[index]
            index++
        }
        // The Point holds the entry index and the word's end index, or null when x missed every
        // character.
        return offsetIndex.takeIf { it >= 0 }?.let { Point(line, it) }
    }

    /**
     * Draws the title and the entries that intersect the viewport, one character at a time, using
     * the stored layout; the dictionary highlight is filled at the end.
     */
    private fun paintChapterText(canvas: Canvas, offsetY: Int) {
        val offsetYF = offsetY.toFloat()
        val viewWidth = measuredWidth.toFloat()
        val viewHeight = measuredHeight
        paintCs.strokeWidth = 0F
        paintCs.style = Paint.Style.FILL
        paintRu.textSize = options.fontSizeRu * COEF_SIZE_TITLE
        paintRu.color = options.colorCinnabar
        paintRu.isFakeBoldText = true
        val yTitle = paintRu.textSize
        // Same as offsetY <= title size, so the title is drawn until it scrolls fully past the top
        // padding.
        if (yTitle + paddingVert - offsetYF >= paddingVert) {
            canvas.drawText(title, (viewWidth - paintRu.measureText(title)) / 2, yTitle + paddingVert - offsetYF, paintRu)
        }
        paintRu.isFakeBoldText = false
        // start is the first entry whose bottom is at or below the view top; end is one past the
        // first entry reaching the view bottom, or past the last entry.
        var start = -1
        var end = -1
        val linesSize = text.size
        for (line in text.indices) {
            if (start == -1 && lineOrdinates.get(line + 1) - offsetYF >= 0) {
                start = max(0, line)
            }
            if (start > -1 && (line == linesSize - 1 || lineOrdinates.get(line + 1) - offsetYF + 1 >= viewHeight)) {
                end = line + 1
                break
            }
        }
        // The highlight rectangles are merged into one region and filled once, so overlapping
        // rectangles do not stack their alpha.
        val region = Region()
        for (line in start until end) {
            var offsetYCs = lineOrdinates.get(line) - offsetYF
            var offsetYRu = lineOrdinates.get(line) - offsetYF
            val csLineHeight = paintCs.textSize
            val ruLineHeight = paintRu.textSize
            paintRu.textSize = options.fontSizeRu * COEF_SIZE_PARALLEL
            paintRu.color = options.colorNumber
            val numberText = text[line].number
            // The entry number is centred in the gutter left of the CS column, on the first row's
            // baseline.
            canvas.drawText(numberText, (csTextOffsetX - paintRu.measureText(numberText)) / 2, offsetYRu + csLineHeight, paintRu)
            paintCs.textSize = options.fontSizeCs
            val csLineStep = options.fontSpacingCs * csLineHeight
            if (csPresent) {
                var offsetXCs = 0F
                // The mark is removed entirely here, matching the text calculate measured, so wrap
                // and space indices line up.
                val dataCs = text[line].csText.replace(PERICOPE.toRegex(), "")
                val lenCs = dataCs.length
                val wrapCoordCs = wrapCoordsCs.get(line)
                val spacesCs = spaceWidthsCs.get(line)
                paintCs.textSize = options.fontSizeCs
                paintCs.color = options.colorRegular
                val descentCs = abs(paintCs.descent())
                var spaceWidthCs = paintCs.measureText(" ")
                val hyphenWidthCs = paintCs.measureText(HYPHENATOR)
                val advanceWidthsCs = FloatArray(lenCs).apply {
                    paintCs.getTextWidths(dataCs, this)
                }
                (0 until lenCs).forEach { char ->
                    if (options.fontAlignWidthCs && spacesCs?.let { it.indexOfKey(char) >= 0 } ?: false) {
                        // Each key in the space map starts a new spacing run, and the width holds
                        // until the next key.
                        spaceWidthCs = (spacesCs ?: SparseArray())[char]
                    }
                    // Dictionary mode underlines word characters in the dictionary colour and
                    // leaves boundary characters plain.
                    if (isDictMode) {
                        if (dataCs[char] in punctuation) {
                            paintCs.color = options.colorRegular
                            paintCs.isUnderlineText = false
                        } else {
                            paintCs.color = options.colorDictionary
                            paintCs.isUnderlineText = true
                        }
                    } else {
                        paintCs.color = options.colorRegular
                    }
                    // A key at char + 1 means this character ends a row; its value tells a
                    // hyphenated break from a plain one.
                    val isLastHyphenCs = wrapCoordCs?.let { it.indexOfKey(char + 1) >= 0 } ?: false
                    val hyphenCs = if (isLastHyphenCs) {
                        if (wrapCoordCs.get(char + 1)) 2 else 1
                    } else {
                        0
                    }
                    // The last character before a plain break advances 0, which affects only its
                    // highlight rectangle, since the row resets right after.
                    val advanceWidthCs = when {
                        hyphenCs == 1 -> 0F
                        options.fontAlignWidthCs && dataCs[char] == ' ' -> spaceWidthCs
                        else -> advanceWidthsCs[char]
                    }

                    // Highlights only characters inside the selected word, and only while a word
                    // is pressed in dictionary mode.
                    if (isDictMode && isDictWordPressed && textSelectionCs?.contains(line, char) ?: false) {
                        // The rectangle runs from the row top to the baseline plus descent, is
                        // widened by the hyphen when one follows, and gets one extra pixel so
                        // neighbouring rectangles touch.
                        region.op((offsetXCs + csTextOffsetX).roundToInt(), offsetYCs.roundToInt(), (offsetXCs + csTextOffsetX + advanceWidthCs + (if (hyphenCs == 2) hyphenWidthCs else 0F) + 1).roundToInt(), (offsetYCs + csLineHeight + descentCs).roundToInt(), Region.Op.UNION)
                    }
                    // Characters are drawn one at a time so stretched spaces and per-character
                    // colours apply.
                    canvas.drawText(dataCs[char].toString(), offsetXCs + csTextOffsetX, offsetYCs + csLineHeight, paintCs)
                    offsetXCs += advanceWidthCs
                    if (hyphenCs == 2) {
                        canvas.drawText(HYPHENATOR, offsetXCs + csTextOffsetX, offsetYCs + csLineHeight, paintCs)
                    }
                    // Any break moves down one row step and back to the column's left edge.
                    if (hyphenCs > 0) {
                        offsetYCs += csLineStep
                        offsetXCs = 0F
                    }
                }
            }
            // The RU column follows the same walk, without the dictionary colours or highlight.
            if (ruPresent) {
                paintRu.textSize = options.fontSizeRu
                var offsetXRu = 0F
                val dataRu = text[line].ruText
                val lenRu = dataRu.length
                val wrapCoordRu = wrapCoordsRu.get(line)
                val spacesRu = spaceWidthsRu.get(line)
                paintRu.textSize = options.fontSizeRu
                paintRu.color = options.colorRegular
                var spaceWidthRu = paintRu.measureText(" ")
                val advanceWidthsRu = FloatArray(lenRu).apply {
                    paintRu.getTextWidths(dataRu, this)
                }
                (0 until lenRu).forEach { char ->
                    if (options.fontAlignWidthRu && spacesRu?.let { it.indexOfKey(char) >= 0 } ?: false) {
                        spaceWidthRu = (spacesRu ?: SparseArray())[char]
                    }
                    canvas.drawText(dataRu[char].toString(), offsetXRu + ruTextOffsetX, offsetYRu + csLineHeight, paintRu)
                    val advanceWidthRu = if (options.fontAlignWidthRu && dataRu[char] == ' ') {
                        spaceWidthRu
                    } else {
                        advanceWidthsRu[char]
                    }
                    offsetXRu += advanceWidthRu
                    // Stepping the RU row by fontSpacingRu times the row height keeps the rows
                    // where calculate counted them.
                    if (wrapCoordRu?.indexOfKey(char + 1)?.takeIf { it >= 0 } != null) {
                        if (wrapCoordRu[char + 1]) {
                            canvas.drawText(HYPHENATOR, offsetXRu + ruTextOffsetX, offsetYRu + csLineHeight, paintRu)
                        }
                        offsetYRu += options.fontSpacingRu * ruLineHeight
                        offsetXRu = 0F
                    }
                }
            }
        }
        // The merged highlight outline is filled once, after all text has been drawn.
        if (csPresent && isDictMode && isDictWordPressed) {
            canvas.drawPath(region.boundaryPath, paintSelection)
        }
    }

    /**
     * The glows are drawn after super.draw, which has already run onDraw, so they overlay the
     * text; the top glow wins when both are running.
     */
    public override fun draw(canvas: Canvas) {
        super.draw(canvas)
        var needsInvalidate = false
        val overScrollMode = overScrollMode
        // With overscroll disabled, both glows are ended instead of drawn.
        if (overScrollMode == View.OVER_SCROLL_ALWAYS ||
                overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            if (!edgeEffectTop.isFinished) {
                canvas.save()
                val width = width - paddingLeft - paddingRight
                val height = height
                canvas.rotate(0F)
                canvas.translate(paddingLeft.toFloat(), 0F)
                edgeEffectTop.setSize(width, height)
                needsInvalidate = edgeEffectTop.draw(canvas)
                canvas.restore()
            } else if (!edgeEffectBottom.isFinished) {
                canvas.save()
                val width = width - paddingLeft - paddingRight
                val height = height
                // Rotating 180° and shifting by the full size puts the glow's origin at the bottom
                // edge, facing up.
                canvas.rotate(180F)
                canvas.translate((-width - paddingLeft).toFloat(), (-height).toFloat())
                edgeEffectBottom.setSize(width, height)
                needsInvalidate = edgeEffectBottom.draw(canvas)
                canvas.restore()
            }
        } else {
            edgeEffectTop.finish()
            edgeEffectBottom.finish()
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Recomputes the layout when it is dirty, brings in the scroller's position, draws at the
     * clamped offset and keeps posting frames while the scroller runs.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!::options.isInitialized) return
        // Layout is deferred to drawing, so setData and size changes can be called any number of
        // times before the next draw.
        if (isMeasurementChanged) {
            calculate(text).let { calcResult ->
                totalHeight = max(calcResult.totalHeight, measuredHeight)
                csTextOffsetX = calcResult.csTextOffsetX
                ruTextOffsetX = calcResult.ruTextOffsetX
                lineOrdinates = calcResult.lineOrdinates
                wrapCoordsCs = calcResult.csWrapCoords
                wrapCoordsRu = calcResult.ruWrapCoords
                spaceWidthsCs = calcResult.csSpaceWidths
                spaceWidthsRu = calcResult.ruSpaceWidths
                scrollOffsetY = calcResult.prefferedOffsetY
                // Example: ratio 0.25, totalHeight 8000 and measuredHeight 1000 give min(2000,
                // 7000) = 2000.
                if (storedScrollRatioY > 0) {
                    scrollOffsetY = min((storedScrollRatioY * totalHeight).roundToInt(), totalHeight - measuredHeight)
                    storedScrollRatioY = -1F
                }
            }
            isMeasurementChanged = false
        }
        // The scroller may have advanced since computeScroll, so its latest position is used for
        // this frame.
        if (scroller.computeScrollOffset()) {
            scrollOffsetY = scroller.currY
        }
        if (scroller.isOverScrolled) {
            if (scrollOffsetY > totalHeight - measuredHeight) {
                edgeEffectBottom.onAbsorb(scroller.currVelocity.toInt())
            } else if (scrollOffsetY < 0) {
                edgeEffectTop.onAbsorb(scroller.currVelocity.toInt())
            }
        }
        // Drawing always uses the clamped offset, so a drag overshoot shows a glow, not empty
        // space.
        paintChapterText(canvas, getOffsetInsideOfBounds())
        if (!scroller.isFinished) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Saves the relative scroll position, dictionary mode and selection.
     */
    public override fun onSaveInstanceState(): InstanceState = InstanceState(super.onSaveInstanceState(), this)

    /**
     * States of other types are ignored. A restored state relays out on the next draw, although a
     * later setData resets the ratio, mode and selection.
     */
    public override fun onRestoreInstanceState(data: Parcelable?) {
        if (data is InstanceState) {
            super.onRestoreInstanceState(data.superState)
            storedScrollRatioY = data.scrollRatioY
            isDictMode = data.isDictMode
            textSelectionCs = data.textSelectionCs
            isMeasurementChanged = true
        }
    }

    /**
     * Lays out every entry. Each CS or RU text is split into rows no wider than its column: the
     * width check runs at each word start, and a word that does not fit is split at a hyphenation
     * point or moved whole to a new row. With alignment on, the spare row width is spread over the
     * row's spaces. Entries stack by the taller of their two columns.
     */
    private fun calculate(chapterText: List<Line>): CalculationResult = CalculationResult().apply {
        // With no text, no ordinates are recorded and totalHeight stays 0; onDraw then raises it
        // to the view height.
        if (chapterText.isEmpty()) {
            csPresent = false
            ruPresent = false
            return this
        }
        // A column is shown only when it is enabled and every entry has non-blank text for it.
        csPresent = options.showCsText && chapterText.map { it.csText }.all { it.isNotBlank() }
        ruPresent = options.showRuText && chapterText.map { it.ruText }.all { it.isNotBlank() }

        val offsetY_start = paddingVert
        // Title block: padding, then title size plus padding truncated to int. Padding 16 and size
        // 48 put the first entry at 80.
        val offsetY_title = offsetY_start + paintRu.run {
            textSize = options.fontSizeRu
            textSize + paddingVert
        }.toInt()

        paintRu.textSize = options.fontSizeRu * COEF_SIZE_PARALLEL
        // The gutter width is the widest entry number at 0.85 of the RU size.
        val numberColWidth = chapterText.map(Line::number).map { paintRu.measureText(it) }.maxOrNull() ?: 0F
        val offsetY_text = offsetY_title
        val numberColOffset = numberColWidth + paddingHorz
        csTextOffsetX = paddingHorz + numberColOffset
        val colWidth: Float
        // Two columns share the width. At width 1080, gutter 40 and paddingHorz 10: colWidth =
        // 1030 / 2 - 20 = 495, CS starts at 60 and RU at 575.
        if (options.showCsText && options.showRuText) {
            colWidth = (measuredWidth - numberColOffset) / 2 - 2 * paddingHorz
            ruTextOffsetX = numberColOffset + 3 * paddingHorz + colWidth
        } else {
            colWidth = measuredWidth - numberColOffset - 2 * paddingHorz
            ruTextOffsetX = numberColOffset + paddingHorz
        }
        prefferedOffsetY = 0

        // Running top of the next entry; each entry's top is recorded before its height is added.
        var y_end = offsetY_text
        chapterText.forEachIndexed { idx, line ->
            addPosition(idx, y_end)
            // mCHeight is one row at the interline coefficient plus the extra row steps: size 40,
            // spacing 1.5 and two breaks give 40 * 1.75 + 2 * 60 = 190.
            val mCHeight = if (csPresent) {
                val data = line.csText.replace(PERICOPE.toRegex(), "")
                val len = data.length
                val cLineHeight = paintCs.run {
                    textSize = options.fontSizeCs
                    textSize
                }
                val csHyphenWidth = paintCs.measureText(HYPHENATOR)
                val csSpecialSpaceWidth = paintCs.measureText(" ") * SPACE_MULTIPLIER
                val charWidths = FloatArray(len).apply { paintCs.getTextWidths(data, this) }
                // Clears the entry's map so a relayout does not keep breaks from the previous
                // width.
                emptyCsWrapCoords(idx)
                var lineY_cs = 0F
                var wrappedX_cs = 0F
                var fitByWidth_cs = true
                var lastSpaceIdx = -1
                var spaceCount_cs = 0
                var hyphenIdx = -1
                (0 until len).forEach { char ->
                    if (options.fontAlignWidthCs && char == 0) {
                        setCsSpaceWidth(idx, char, csSpecialSpaceWidth)
                        lastSpaceIdx = char
                        spaceCount_cs = 0
                    }
                    if (data[char] == ' ') {
                        spaceCount_cs ++
                    }
                    var value = charWidths[char]
                    // The scan has reached the split chosen earlier: a hyphenated row starts here,
                    // and its spacing run starts with it.
                    if (hyphenIdx == char) {
                        lineY_cs += options.fontSpacingCs * cLineHeight
                        addCsWrapCoords(idx, char, true)
                        lastSpaceIdx = char
                        wrappedX_cs = 0F
                        spaceCount_cs = 0
                        hyphenIdx = -1
                    }
                    // Line wrapping is checked only at the start of each word
                    if (fitByWidth_cs) {
                        // Measures the word up to the next space, or to the end of the text,
                        // against the space left in the row.
                        val nextSpaceIndex = data.indexOf(' ', char).takeIf { it > -1 } ?: len
                        if (paintCs.measureText(data, char, nextSpaceIndex) + wrappedX_cs <= colWidth) {
                            hyphenIdx = -1
                        } else {
                            hyphenIdx = -1
                            val mWidth = colWidth - wrappedX_cs
                            // A split is tried only when more than two hyphen widths remain in the
                            // row.
                            if (options.fontHyphenateModeCs > 0 && mWidth > csHyphenWidth * 2) {
                                val mWord = data.substring(char, nextSpaceIndex)
                                // Split points are tried from the last, so the longest prefix that
                                // still fits with a hyphen wins.
                                for (hyphenIndex in hyphenatorCs.hyphenateWord(mWord).reversed()) {
                                    val mPart = mWord.substring(0, hyphenIndex)
                                    val mPartPlusHyphenWidth = paintCs.measureText(mPart) + csHyphenWidth
                                    if (mPartPlusHyphenWidth <= mWidth) {
                                        hyphenIdx = char + hyphenIndex
                                        if (options.fontAlignWidthCs) {
                                            // The leftover after the prefix and hyphen is spread
                                            // over the row's spaces: with 100 px left, a 60 px
                                            // prefix and 5 spaces, each gets (100 - 1 - 60) / 5 =
                                            // 7.8 px on top of the base width.
                                            val newSpaceWidth = (
                                                    if (spaceCount_cs > 0) {
                                                        (mWidth - 1F - mPartPlusHyphenWidth) / spaceCount_cs
                                                    } else {
                                                        0F
                                                    }) + csSpecialSpaceWidth
                                            setCsSpaceWidth(idx, lastSpaceIdx, newSpaceWidth)
                                        }
                                        break
                                    }
                                }
                            }
                            // With no split that fits, the whole word moves to a new row and the
                            // break is marked false.
                            if (hyphenIdx < 0) {
                                lineY_cs += options.fontSpacingCs * cLineHeight
                                addCsWrapCoords(idx, char, false)
                                if (options.fontAlignWidthCs) {
                                    // spaceCount includes the space before the moved word, so
                                    // spreading uses count - 1. Example: colWidth 500, row width
                                    // 470 and base 8 with 4 spaces give 37 / 3 + 8 ≈ 20.3 px per
                                    // space.
                                    val newSpaceWidth = (
                                            if (spaceCount_cs > 1) {
                                                (colWidth - wrappedX_cs - 1F + csSpecialSpaceWidth) / (spaceCount_cs - 1F)
                                            } else {
                                                0F
                                            }) + csSpecialSpaceWidth
                                    setCsSpaceWidth(idx, lastSpaceIdx, newSpaceWidth)
                                }
                                lastSpaceIdx = char
                                wrappedX_cs = 0F
                                spaceCount_cs = 0
                            }
                        }
                        fitByWidth_cs = false
                    }
                    // In alignment mode a space counts at the base width, the same width the
                    // justification formulas start from.
                    if (options.fontAlignWidthCs && char >= 2 && data[char] == ' ') {
                        value = csSpecialSpaceWidth
                    }
                    wrappedX_cs += value
                    if (data[char] == ' ') {
                        fitByWidth_cs = true
                    }
                }
                // The final row's spacing is capped at one normal space: base 8 (normal 10), 100
                // px left and 5 spaces give min(10, 28) = 10.
                if (options.fontAlignWidthCs && lastSpaceIdx > -1) {
                    val newSpaceWidth = min(csSpecialSpaceWidth / SPACE_MULTIPLIER, csSpecialSpaceWidth + (if (spaceCount_cs > 0) (colWidth - wrappedX_cs) / spaceCount_cs else 0F))
                    setCsSpaceWidth(idx, lastSpaceIdx, newSpaceWidth)
                }
                // One row at the CS interline coefficient, plus each extra row at the configured
                // spacing.
                cLineHeight * COEF_INTERLINE_CS + lineY_cs
            } else {
                0F
            }
            // The RU column uses the same algorithm with the RU size, spacing, hyphenator and
            // alignment options, with COEF_INTERLINE_RU for the first row.
            val mRHeight = if (ruPresent) {
                val data = line.ruText
                val len = data.length
                val cLineHeight = paintRu.run {
                    textSize = options.fontSizeRu
                    textSize
                }
                val ruHyphenWidth = paintRu.measureText(HYPHENATOR)
                val ruSpecialSpaceWidth = paintRu.measureText(" ") * SPACE_MULTIPLIER
                val charWidths = FloatArray(len).apply { paintRu.getTextWidths(data, this) }
                emptyRuWrapCoords(idx)
                var lineY_ru = 0F
                var wrappedX_ru = 0F
                var fitByWidth_ru = true
                var lastSpaceIdx = -1
                var spaceCount_ru = 0
                var hyphenIdx = -1
                (0 until len).forEach { char ->
                    if (options.fontAlignWidthRu && char == 0) {
                        setRuSpaceWidth(idx, char, ruSpecialSpaceWidth)
                        spaceCount_ru = 0
                        lastSpaceIdx = char
                    }
                    if (data[char] == ' ') {
                        spaceCount_ru ++
                    }
                    var value = charWidths[char]
                    if (hyphenIdx == char) {
                        lineY_ru += options.fontSpacingRu * cLineHeight
                        addRuWrapCoords(idx, char, true)
                        lastSpaceIdx = char
                        wrappedX_ru = 0F
                        spaceCount_ru = 0
                        hyphenIdx = -1
                    }
                    if (fitByWidth_ru) {
                        val nextSpaceIndex = data.indexOf(' ', char).takeIf { it > -1 } ?: len
                        if (paintRu.measureText(data, char, nextSpaceIndex) + wrappedX_ru <= colWidth) {
                            hyphenIdx = -1
                        } else {
                            hyphenIdx = -1
                            val mWidth = colWidth - wrappedX_ru
                            if (options.fontHyphenateModeRu > 0 && mWidth > ruHyphenWidth * 2) {
                                val mWord = data.substring(char, nextSpaceIndex)
                                for (hyphenIndex in hyphenatorRu.hyphenateWord(mWord).reversed()) {
                                    val mPart = mWord.substring(0, hyphenIndex)
                                    val mPartPlusHyphenWidth = paintRu.measureText(mPart) + ruHyphenWidth
                                    if (mPartPlusHyphenWidth <= mWidth) {
                                        hyphenIdx = char + hyphenIndex
                                        if (options.fontAlignWidthRu) {
                                            val newSpaceWidth = (if (spaceCount_ru > 0) (mWidth - 1F - mPartPlusHyphenWidth) / spaceCount_ru else 0F) + ruSpecialSpaceWidth
                                            setRuSpaceWidth(idx, lastSpaceIdx, newSpaceWidth)
                                        }
                                        break
                                    }
                                }
                            }
                            if (hyphenIdx < 0) {
                                lineY_ru += cLineHeight * options.fontSpacingRu
                                addRuWrapCoords(idx, char, false)
                                if (options.fontAlignWidthRu) {
                                    val newSpaceWidth = (if (spaceCount_ru > 1) (colWidth - wrappedX_ru - 1F + ruSpecialSpaceWidth) / (spaceCount_ru - 1F) else 0F) + ruSpecialSpaceWidth
                                    setRuSpaceWidth(idx, lastSpaceIdx, newSpaceWidth)
                                }
                                lastSpaceIdx = char
                                spaceCount_ru = 0
                                wrappedX_ru = 0F
                            }
                        }
                        fitByWidth_ru = false
                    }
                    if (options.fontAlignWidthRu && char >= 2 && data[char] == ' ') {
                        value = ruSpecialSpaceWidth
                    }
                    wrappedX_ru += value
                    if (data[char] == ' ') {
                        fitByWidth_ru = true
                    }
                }
                if (options.fontAlignWidthRu && lastSpaceIdx > -1) {
                    val newSpaceWidth = min(ruSpecialSpaceWidth / SPACE_MULTIPLIER, ruSpecialSpaceWidth + (if (spaceCount_ru > 0) (colWidth - wrappedX_ru) / spaceCount_ru else 0F))
                    setRuSpaceWidth(idx, lastSpaceIdx, newSpaceWidth)
                }
                cLineHeight * COEF_INTERLINE_RU + lineY_ru
            } else {
                0F
            }
            // The two columns share the entry's top, so the entry takes the taller of the two
            // heights.
            y_end += max(mCHeight, mRHeight)
        }
        // Adds the bottom padding and records the sentinel ordinate at key text.size that
        // hit-testing and drawing use as the last entry's bottom.
        y_end += paddingVert
        addPosition(chapterText.size, y_end)
        totalHeight = y_end.toInt()
    }

    /**
     * Implemented by the host, which receives the word picked in dictionary mode.
     */
    interface FragmentCommunicationCallback {
        fun searchDictWord(word: String)
    }
}
