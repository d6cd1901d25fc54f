package org.tormetec.bibcs4.widget

import android.graphics.Canvas
import android.os.Parcelable
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.widget.EdgeEffect
import android.widget.OverScroller
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.tormetec.bibcs4.model.Line
import org.tormetec.bibcs4.model.ReaderSettings
import org.tormetec.bibcs4.model.TextSelection

class ReaderPageView : View {

    var options: ReaderSettings? = null
    private lateinit var chapterText: List<Line>
    private val scroller = OverScroller(context)

    private var scrollOffsetY: Int = 0
    private var totalHeight: Int = 0
    private val edgeEffectTop = EdgeEffect(context)
    private val edgeEffectBottom = EdgeEffect(context)
    private var isMeasurementChanged: Boolean = false
    private var storedScrollRatioY = 0f

    //Sculpting classes
    private var lineOrdinates: SparseArray<Float>? = null //pairs: line index -> ORDINATE
    private var wrapCoordsCs: SparseArray<SparseBooleanArray>? =
        null //<paragraph index -> <line index -> whether it was wrapping>>
    private var wrapCoordsRu: SparseArray<SparseBooleanArray>? =
        null //<paragraph index -> <line index -> whether it was wrapping>>
    private var spaceWidthsCs: SparseArray<SparseArray<Float>>? = null    //<paragraph index -> <line index -> space width within line>>
    private var spaceWidthsRu: SparseArray<SparseArray<Float>>? = null    //<paragraph index -> <line index -> space width within line>>
    private var csTextOffsetX: Float = 0f
    private var ruTextOffsetX: Float = 0f
    private var ruTextOffsetY: Float = 0f
    private var parLeftOffsetX: Float = 0f
    private var parRightOffsetX: Float = 0f
    private var parOffsetY: Float = 0f

    //Selection
    private var textSelectionCs: TextSelection? = null
    private var textSelectionRu: TextSelection? = null

    private var isEditModeCs: Boolean = false
    private var isEditModeRu: Boolean = false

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
                // Rotating by 180 and shifting back by the full size makes the bottom glow draw
                // along the lower edge, mirrored.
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

    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        options ?: return
        // Layout is recomputed lazily on the next draw after a change; chapterText must be set by
        // then, or the lateinit read throws.
        if (this.isMeasurementChanged) {
            val result = calculate(this.chapterText)

            // Never less than the view height, so totalHeight - measuredHeight is never negative
            // when used as the scroll limit.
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
            this.scrollOffsetY = result.preferredOffsetY
            // Handle positions depend on the ordinates and wrap data assigned just above, so they
            // must be updated after them.
            if (this.isEditModeCs) {
                this.updateHandleCoordsCs()
            }
            if (this.isEditModeRu) {
                this.updateHandleCoordsRu()
            }
            // A ratio of 0 or the -1 marker keeps preferredOffsetY from the layout result.
            if (storedScrollRatioY > 0) {
                // Scroll position is restored as a fraction of content height, clamped so the page
                // can't start past the end. Example: ratio 0.5, totalHeight 4000, measuredHeight
                // 1000 gives min(2000, 3000) = 2000. Setting -1 afterwards makes it apply only
                // once.
                this.scrollOffsetY = min((storedScrollRatioY * totalHeight).roundToInt(), totalHeight - measuredHeight)
                storedScrollRatioY = -1f
            }
            this.isMeasurementChanged = false
        }
        val scroller = this.scroller
        if (scroller.computeScrollOffset()) {
            scrollOffsetY = scroller.currY
        }
        // Velocity goes to the edge the fling ran past.
        if (scroller.isOverScrolled) {
            if (scrollOffsetY > totalHeight - measuredHeight) {
                edgeEffectBottom.onAbsorb(scroller.currVelocity.toInt())
            } else if (scrollOffsetY < 0) {
                edgeEffectTop.onAbsorb(scroller.currVelocity.toInt())
            }
        }
        val offset = getOffsetInsideOfBounds()
        paintChapterText(canvas, offset)

        // Keeps requesting frames until the fling ends.
        if (!scroller.isFinished) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onSaveInstanceState(): InstanceState {
        return InstanceState(super.onSaveInstanceState(), this)
    }

    override fun onRestoreInstanceState(data: Parcelable?) {
        if (data is InstanceState) {
            super.onRestoreInstanceState(data.superState)
            this.storedScrollRatioY = data.scrollRatioY
            isEditModeCs = data.isEditModeCs
            isEditModeRu = data.isEditModeRu
            isDictMode = data.isDictMode
            this.textSelectionCs = data.textSelectionCs
            this.textSelectionRu = data.textSelectionRu
            // Forces the next draw to rebuild layout and apply the restored ratio.
            this.isMeasurementChanged = true
            invalidate()
        }
    }

}
