package org.tormetec.bibcs4.widget

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import org.tormetec.bibcs4.model.TextSelection

class ReaderPageView : View {

    enum class IFMode {
        PLAIN, SET_WORD, MOVE_START, MOVE_END
    }

    private var lineOrdinates = SparseArray<Float>()
    private var totalHeight: Int = 0
    private var parOffsetY = 0f
    private var csTextOffsetX = 0f
    private var ruTextOffsetX = 0f
    private var ruTextOffsetY = 0f
    private var parLeftOffsetX = 0f
    private var parRightOffsetX = 0f
    private var isEditModeCs: Boolean = false
        private set
    private var isEditModeRu: Boolean = false
        private set
    private var isDictMode: Boolean = false
    private var textSelectionCs: TextSelection? = null
    private var textSelectionRu: TextSelection? = null
        private set

    // Saved state holder

    class InstanceState : BaseSavedState {

        val scrollRatioY: Float
        val isEditModeCs: Boolean
        val isEditModeRu: Boolean
        val isDictMode: Boolean
        val textSelectionCs: TextSelection?
        val textSelectionRu: TextSelection?

        constructor(superState: Parcelable?, view: ReaderPageView) : super(superState) {
            // The scroll position is saved as a ratio rather than pixels, so it can still be
            // applied if the content height changes before restore.
            scrollRatioY = view.getScrollRatio()
            isEditModeCs = view.isEditModeCs
            isEditModeRu = view.isEditModeRu
            isDictMode = view.isDictMode()
            textSelectionCs = view.textSelectionCs
            textSelectionRu = view.textSelectionRu
        }

        /**
         * The read order must match the write order in writeToParcel exactly, because Parcel
         * fields have no names.
         */
        constructor(parcel: Parcel) : super(parcel) {
            scrollRatioY = parcel.readFloat()
            // Booleans are stored as an int, 1 or 0. Any value other than 1 reads back as false.
            isEditModeCs = parcel.readBooleanComp()
            isEditModeRu = parcel.readBooleanComp()
            isDictMode = parcel.readBooleanComp()
            // A presence flag comes before each selection. The four ints follow only when the flag
            // is 1.
            textSelectionCs = if (parcel.readBooleanComp()) {
                // Parcel.readIntArray throws if the stored length differs from the target array,
                // so the written array must have exactly 4 elements.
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

        private fun Parcel.writeBooleanComp(data: Boolean) {
            this.writeInt(if (data) 1 else 0)
        }

        private fun Parcel.readBooleanComp(): Boolean {
            return this.readInt() == 1
        }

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

        /**
         * Android looks up this companion by the name CREATOR when it recreates the state, so the
         * name must stay.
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
     * The multiplier gives the sign of a scroll step. For example, a step of 10 becomes -10 for
     * UP, +10 for DOWN and 0 for NONE.
     */
    enum class ScrollDirection(val multiplier: Int) {
        NONE(0), UP(-1), DOWN(1)
    }

    // Interface for fragment-view communication

    interface FragmentCommunicationCallback {
        fun switchFullScreen(isFull: Boolean)
        fun isFullScreen(): Boolean
        fun searchDictWord(word: String)
        fun showParallels(line: Int, parallel: Array<String>)
        fun canGoToEditMode(): Boolean
        fun onEditModeStarted(isCs: Boolean)
        fun showFavorite(coords: String, comment: String)
    }

    // Text selection handle

    private inner class SelectionHandle(private val drawable: Drawable) {
        private val width = drawable.intrinsicWidth
        private val height = drawable.intrinsicHeight

        val center = PointF(0f, 0f)
        private var thresholdLeft = 0f
        private var thresholdTop = 0f
        private var thresholdRight = 0f
        private var thresholdBottom = 0f

        /**
         * The start handle sits to the left of x and the end handle to the right, and both touch
         * the edge x + 1. For example, with width 20 and x = 100, the start handle spans 81..101
         * and the end handle spans 101..121.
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
         * A threshold of 0 or less turns that side off. Left and top are compared against the
         * negated path, so a negative path means movement left or up. For example, left = 30 and
         * pathX = -35 counts as breached.
         */
        fun isThresholdBreached(pathX: Float, pathY: Float): Boolean {
            return (thresholdLeft > 0 && -pathX >= thresholdLeft)
                    || (thresholdTop > 0 && -pathY >= thresholdTop)
                    || (thresholdRight > 0 && pathX >= thresholdRight)
                    || (thresholdBottom > 0 && pathY >= thresholdBottom)
        }

        /**
         * Bounds are in unscrolled coordinates, so callers must add the scroll offset to touch
         * points before calling this.
         */
        fun contains(x: Int, y: Int): Boolean {
            return drawable.bounds.contains(x, y)
        }

        fun draw(canvas: Canvas, offsetY: Float) {
            canvas.save()
            // Shifting by -offsetY moves the handle with the scrolled content. The save/restore
            // pair keeps that shift from affecting later drawing.
            canvas.translate(0f, -offsetY)
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    private inner class CalculationResult {

        var totalHeight: Int = 0

        var parLeftOffsetX: Float = 0f
        var parRightOffsetX: Float = 0f
        var parOffsetY: Float = 0f
        val lineOrdinates = SparseArray<Float>()

        var preferredOffsetY: Int = 0

        var csTextOffsetX: Float = 0f
        var ruTextOffsetX: Float = 0f
        var ruTextOffsetY: Float = 0f

        val csWrapCoords = SparseArray<SparseBooleanArray>()
        val ruWrapCoords = SparseArray<SparseBooleanArray>()

        val csSpaceWidths = SparseArray<SparseArray<Float>>()
        val ruSpaceWidths = SparseArray<SparseArray<Float>>()

        fun addPosition(line: Int, y: Float) {
            lineOrdinates.put(line, y)
        }

        fun addCsWrapCoords(line: Int, index: Int, needMark: Boolean) {
            // The set for each line is created on first use. append is cheapest when indices
            // arrive in increasing order.
            if (csWrapCoords.indexOfKey(line) < 0) {
                csWrapCoords.put(line, SparseBooleanArray())
            }
            csWrapCoords[line].append(index, needMark)
        }

        /**
         * This replaces any wraps already stored for the line with an empty set, so the line is
         * still recorded but has no wrap points.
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
