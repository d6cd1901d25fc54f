package org.tormetec.bibcs4.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.MonthDisplayHelper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.graphics.ColorUtils
import androidx.core.view.GestureDetectorCompat

import java.util.Calendar
import java.util.GregorianCalendar

import kotlin.math.roundToInt

import org.tormetec.bibcs4.R

/**
 * Custom view that draws a single-month calendar
 *
 */
class CalendarGridView(context: Context, attrs: AttributeSet) : View(context, attrs) {

	/**
	 * Listener for cell clicks
	 */
	private var onCellClickedListener: OnCellClickedListener? = null

	private var textSizeRegular = 20f
	private var textSizeHeader = 16f
	private var paddingVerticalRegular = 8f
	private var paddingVerticalHeader = 4f

	private var monthRows = 0
	private var monthOffset = 0
	private var monthStart = 0
	private var monthLength = 0

	private var isMeasurementChanged = false
	private var canvasWidth = 1
	private var cellWidth = 1f
	private var cellHeight = 1f
	private var headerHeight: Float = 0f

	private val paint: Paint

	private var holidayInfo = BooleanArray(0)
	private var currentDay = -1
	private var todayValue = -1
	private var pressedCoords = -1

	private val dayNames: Array<String>
	private val colorPrimary: Int
	private val colorAccent: Int
	private val colorOnPrimary: Int
	private val colorCinnabar: Int
	private val colorPressed: Int
	private val colorDisabled: Int

	private val gestureDetector: GestureDetectorCompat
	/**
	 * Tracks the pressed cell for touch feedback and turns taps into days of the shown, previous
	 * or next month.
	 */
	private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
		override fun onDown(e: MotionEvent): Boolean {
			val coords = getTouchCoords(e.x, e.y)
			if (coords > -1) {
				pressedCoords = coords
				invalidate()
			}
			return true
		}

		override fun onSingleTapUp(e: MotionEvent): Boolean {
			val coords = getTouchCoords(e.x, e.y)
			if (coords > -1 && onCellClickedListener != null) {
				// Cells before monthOffset belong to the previous month, and cells from
				// monthOffset + monthLength on belong to the next. Example: offset 3 after a
				// 31-day month gives monthStart 29, so cells 0..2 are days 29, 30 and 31; in a
				// 30-day month, cell 33 is day 1 of the next month.
				val previous = coords - monthOffset < 0
				val next = coords - monthOffset >= monthLength
				val day: Int = when {
					previous -> monthStart + coords
					next -> coords - monthOffset - monthLength + 1
					else -> coords - monthOffset + 1
				}
				onCellClickedListener?.onCellClicked(if (previous) -1 else if (next) +1 else 0, day)
			}
			resetTouchFeedback()
			return true
		}
	}

	init {
		gestureDetector = GestureDetectorCompat(context, gestureListener)

		dayNames = context.resources.getStringArray(R.array.calendar_day)

		// Additional Attributes
		val values = context.theme.obtainStyledAttributes(
			intArrayOf(
				R.attr.colorPrimary,
				R.attr.colorAccent,
				R.attr.colorOnPrimary,
				R.attr.colorCinnabar,
				R.attr.colorControlHighlight
			)
		)
		colorPrimary = values.getColor(0, 0)
		colorAccent = values.getColor(1, 0)
		colorOnPrimary = values.getColor(2, 0)
		colorCinnabar = values.getColor(3, 0)
		colorPressed = values.getColor(4, 0)
		// Half-transparent text color for days of the neighbouring months and for the grid lines.
		colorDisabled = ColorUtils.setAlphaComponent(colorOnPrimary, 0x7a)
		values.recycle()

		// Scale the sizes according to screen density
		// densityDpi / 160 turns the base sizes into pixels. For example, 480 dpi gives a factor
		// of 3 and a 60 px day-number text.
		val deviceDensity = (resources.displayMetrics.densityDpi).toFloat()
		val fontScale = deviceDensity / 160.0f
		textSizeRegular *= fontScale
		textSizeHeader *= fontScale
		paddingVerticalRegular *= fontScale
		paddingVerticalHeader *= fontScale
		// The two extra pixels leave room for the top border line and the line under the header.
		headerHeight = 1f + paddingVerticalHeader + textSizeHeader + paddingVerticalHeader + 1f
		cellHeight = paddingVerticalRegular + textSizeRegular + paddingVerticalRegular

		// Initialize paint
		paint = Paint().apply {
			textAlign = Paint.Align.LEFT
			isAntiAlias = true
			strokeWidth = 0f
		}
	}

	/**
	 * The gesture detector only sees the event when super.onTouchEvent returns false. Feedback is
	 * also cleared here on up or cancel, since a cancelled gesture never reaches onSingleTapUp.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
			resetTouchFeedback()
		}
		return super.onTouchEvent(event) || gestureDetector.onTouchEvent(event)
	}

	/**
	 * Should be invoked upon cancelling of MotionEvent
	 */
	private fun resetTouchFeedback() {
		pressedCoords = -1
		invalidate()
	}

	/**
	 * Calculates the location of cell that was clicked
	 *
	 * @param x - horizontal component
	 * @param y - vertical component
	 * @return cell position
	 */
	fun getTouchCoords(x: Float, y: Float): Int {
		// Returns -1 until setData has supplied holiday data, and for touches on the header or
		// outside the grid. Otherwise returns row * 7 + col, the same index onDraw uses for touch
		// feedback.
		return if (holidayInfo.isNotEmpty() && y > headerHeight) {
			val row = ((y - headerHeight) / cellHeight).toInt()
			val col = (x / cellWidth).toInt()
			if (row in 0..(monthRows - 1) && col in 0..6) row * 7 + col else -1
		} else -1
	}

	/**
	 * Set the whole calendar month data and redraw
	 *
	 * @param holidayInfo - array of holiday data; Value of 'true' marks the corresponding date as a day off
	 * @param year        - year
	 * @param month       - month number (Java-like)
	 * @param today       - day number
	 */
	fun setData(
		holidayInfo: BooleanArray,
		year: Int,
		month: Int,
		today: Int
	) {
		this.holidayInfo = holidayInfo

		// Weeks start on Monday, so columns 5 and 6 are the weekend. The offset is the number of
		// leading cells taken by the previous month.
		val helper = MonthDisplayHelper(year, month, Calendar.MONDAY)
		monthOffset = helper.offset
		// First previous-month day shown. January (month 0) uses December's 31 days. Example:
		// offset 2 after a 30-day month gives 29.
		monthStart = helper.offset.takeIf { it != 0 }?.let { offset ->
			val previousMonthLength = if (month == 0) 31 else GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
			previousMonthLength + 1 - offset
		} ?: 1
		monthLength = helper.getNumberOfDaysInMonth()
		// Example: offset 5 with 31 days needs 36 cells, so 6 rows. A 28-day month starting on
		// Monday fills 5 rows, and the last row comes entirely from the next month.
		monthRows = if (monthOffset + monthLength > 35) 6 else 5  // Number of weeks in calendar table
		todayValue = today

		// This needs a new layout, not just a redraw, because the row count sets the measured
		// height.
		requestLayout()
	}

	/**
	 * Set current day
	 *
	 * @param day - number of day
	 */
	fun setCurrentDay(day: Int) {
		this.currentDay = day
		invalidate()
	}

	/**
	 * Sets the listener for cell clicks
	 */
	fun setOnCellClickedListener(listener: OnCellClickedListener) {
		onCellClickedListener = listener
	}

	/**
	 * Overriding of measuring event that also calculates canvas related sizes
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// cellWidth depends on the width, so it is only flagged here and recomputed on the next
		// draw.
		val viewWidthSize = MeasureSpec.getSize(widthMeasureSpec)
		if (viewWidthSize != canvasWidth) {
			canvasWidth = viewWidthSize
			isMeasurementChanged = true
		}
		// Height follows the row count; the extra pixel holds the bottom grid line.
		setMeasuredDimension(viewWidthSize, 1 + (headerHeight + cellHeight * monthRows).roundToInt())
	}

	//draws calendar onto the canvas
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		if (isMeasurementChanged) {
			// One pixel is kept back for the right border line.
			cellWidth = (measuredWidth - 1).toFloat() / 7f
			isMeasurementChanged = false
		}

		val canvasHeight = measuredHeight.toFloat()

		// Draw calendar header
		paint.apply {
			style = Paint.Style.FILL
			isAntiAlias = true
			color = colorPrimary
		}
		var dayOffsetFloat: Float
		canvas.drawRect(0f, 0f, (canvasWidth - 1).toFloat(), headerHeight - 1, paint)
		paint.textSize = textSizeHeader
		val textOffsetHeader = paint.descent()   // vertical text alignment
		paint.color = colorOnPrimary

		for (i in 0..6) {
			dayOffsetFloat = (cellWidth - paint.measureText(dayNames[i])) / 2f  // Find the horizontal text offset to horizontal center text inside square
			canvas.drawText(dayNames[i], i * cellWidth + dayOffsetFloat, headerHeight - paddingVerticalHeader - textOffsetHeader, paint)
		}

		// Draw month day cells
		paint.textSize = textSizeRegular
		paint.style = Paint.Style.FILL
		val textOffsetNumber = paint.descent()
		paint.isFakeBoldText = false

		var currentColor: Int
		// counter walks the cells. When it reaches monthOffset, numbering restarts at day 1 of the
		// shown month, and it restarts again at monthOffset + monthLength for the next month.
		var isOnCurrentMonth = monthOffset == 0
		var dayNumber = monthStart
		var counter = 0

		for (h in 0 until monthRows) {
			var i = 0
			while (i <= 6) {
				// Fill cell
				currentColor = colorDisabled

				if (isOnCurrentMonth) {
					// Saturday, Sunday and days whose holidayInfo entry is true are drawn in
					// cinnabar. holidayInfo is indexed by day number, and a missing entry counts
					// as a working day.
					currentColor = if (i <= 4 && holidayInfo.getOrNull(dayNumber) != true) colorOnPrimary else colorCinnabar

					// The selected day gets an accent background and bold text; the bold flag is
					// cleared after its number is drawn.
					if (dayNumber == currentDay) {
						paint.apply {
							color = colorAccent
							currentColor = if (i <= 4 && holidayInfo.getOrNull(dayNumber) != true) colorOnPrimary else colorCinnabar
							isFakeBoldText = true
						}
					} else paint.color = Color.TRANSPARENT
				} else paint.color = Color.TRANSPARENT

				// Inset by one pixel so the fill does not cover the grid lines.
				canvas.drawRect(cellWidth * i + 1, headerHeight + cellHeight * h + 1, cellWidth * (i + 1), headerHeight + cellHeight * (h + 1), paint)

				// Draw day number
				paint.color = currentColor
				var measureText = paint.measureText(dayNumber.toString())

				dayOffsetFloat = (cellWidth - measureText) / 2f
				canvas.drawText(dayNumber.toString(), cellWidth * i + dayOffsetFloat, headerHeight + cellHeight * (h + 1) - paddingVerticalHeader - textOffsetNumber, paint)
				paint.isFakeBoldText = false

				// Draw 'Today' line
				if (isOnCurrentMonth && dayNumber == (todayValue)) {
					// Stroke width goes back to 0 (hairline) afterwards because the grid lines
					// below reuse this paint.
					paint.strokeWidth = 3f
					paint.color = colorCinnabar
					canvas.drawLine(
						cellWidth * i + dayOffsetFloat - paddingVerticalHeader,
						headerHeight + cellHeight * (h + 1) - paddingVerticalHeader,
						cellWidth * i + dayOffsetFloat + measureText + paddingVerticalHeader,
						headerHeight + cellHeight * (h + 1) - paddingVerticalHeader,
						paint
					)
					paint.strokeWidth = 0f
				}

				// Draw touch feedback
				if ((pressedCoords > -1) && pressedCoords == (h * 7 + i)) {
					paint.color = colorPressed
					canvas.drawRect(cellWidth * i, headerHeight + cellHeight * h, cellWidth * (i + 1), headerHeight + cellHeight * (h + 1), paint)
				}

				dayNumber++
				if (++counter == monthOffset) {
					isOnCurrentMonth = true
					dayNumber = 1
				}
				if (counter == (monthOffset + monthLength)) {
					isOnCurrentMonth = false
					dayNumber = 1
				}
				i++
			}
		}

		paint.apply {
			// Grid lines are drawn last and without antialiasing so they stay sharp over the cell
			// fills.
			isAntiAlias = false
			style = Paint.Style.STROKE
			color = colorDisabled
		}
		canvas.drawLine(0f, 0f, (canvasWidth - 1).toFloat(), 0f, paint)

		canvas.drawLine(0f, headerHeight - 1f, (canvasWidth - 1).toFloat(), headerHeight - 1f, paint)

		for (i in 0..7) {
			canvas.drawLine(
				cellWidth * i , 0f,
				cellWidth * i, canvasHeight,
				paint)
		}

		for (i in 1..monthRows) {
			canvas.drawLine(
				0f, headerHeight + cellHeight * i,
				canvasWidth.toFloat(), headerHeight + cellHeight * i,
				paint)
		}
	}

	/**
	 * Interface definition for a callback to be invoked when [CalendarGridView] touch event occurs
	 *
	 */
	interface OnCellClickedListener {
		/**
		 * Called when a cell has been touched.
		 *
		 * @param monthOffset - month defined as an offset from base month (0 - current, -1 - preceding, +1 - following)
		 * @param day         - day number in month
		 */
		fun onCellClicked(monthOffset: Int, day: Int)
	}
}
