/*
 * Slides its content down out of view to hide it and back up to show it, telling an optional
 * listener before and after each change. An animated hide collapses the height and makes the panel
 * invisible only once the slide ends, through HideAnimationListener. An animated show restores the
 * layout first and then slides the panel in from below. The calls without animation apply the same
 * state changes at once.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

/**
 * Height kept while hidden and subtracted from each slide distance; at 0 the panel slides by its
 * whole height.
 */
private const val HIDDEN_HEIGHT: Int = 0

class HidingPanel : FrameLayout {

    private var listener: OnStateChangedListener? = null
    private var duration = 250L
    private val hideAnimationListener = HideAnimationListener()

    /**
     * Flips when an animation starts rather than when it ends, so a second hide() during the
     * slide-out is ignored and toggle() then calls show().
     */
    var isOpened = true
        private set

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun show() {
        if (!isOpened) {
            listener?.run { beforeChange(false) }
            changeStateToShown()

            // Measures with the current width and an unspecified height so measuredHeight is the
            // content's full height even though the height was 0 while hidden; content 120 px tall
            // starts 120 px below its place.
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val animation = TranslateAnimation(
                    0f, 0f,
                    (measuredHeight - HIDDEN_HEIGHT).toFloat(),
                    0f)
            animation.duration = duration
            animation.interpolator = AccelerateInterpolator(1.0f)
            startAnimation(animation)
            isOpened = true
        }
    }

    fun hide() {
        if (isOpened) {
            listener?.run { beforeChange(true) }

            val animation = TranslateAnimation(0f, 0f, 0f, (height - HIDDEN_HEIGHT).toFloat())
            // Collapsing waits for the animation's end so the panel stays visible while it slides
            // out.
            animation.setAnimationListener(hideAnimationListener)
            animation.duration = duration
            animation.interpolator = AccelerateInterpolator(1.0f)
            startAnimation(animation)
            isOpened = false
        }
    }

    fun showWithoutAnimation() {
        if (!isOpened) {
            listener?.run { beforeChange(false) }
            changeStateToShown()
            isOpened = true
        }
    }

    fun hideWithoutAnimation() {
        if (isOpened) {
            listener?.run { beforeChange(true) }
            changeStateToHidden()
            isOpened = false
        }
    }

    fun toggle() {
        if (isOpened)
            hide()
        else
            show()
    }

    fun setOnStateChangeListener(l: OnStateChangedListener) {
        listener = l
    }

    fun setAnimationDuration(duration: Long) {
        this.duration = duration
    }

    private fun changeStateToHidden() {
        layoutParams.height = HIDDEN_HEIGHT
        visibility = View.INVISIBLE
        listener?.run { afterChange(false) }
    }

    private fun changeStateToShown() {
        // Moves the panel after its siblings in the parent so it draws over them.
        bringToFront()
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        visibility = View.VISIBLE
        listener?.run { afterChange(true) }
    }

    private inner class HideAnimationListener : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            changeStateToHidden()
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }

    interface OnStateChangedListener {

        fun beforeChange(opened: Boolean)
        fun afterChange(opened: Boolean)
    }
}
