/*
 * Extension helpers for Android views: fading a view in or out, growing or shrinking its height
 * frame by frame, swapping a LinearLayout child with its next sibling, showing a Snackbar after a
 * delay, hiding the soft keyboard and testing window flags. The height animations rewrite
 * layoutParams.height on each frame and call requestLayout, so the view must already have layout
 * params and a parent. No state is shared between the functions.
 */
package org.tormetec.bibcs4.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.OverScroller

import com.google.android.material.snackbar.Snackbar

/**
 * Alpha is set to 0 before the fade so it always starts from fully transparent. The null listener
 * removes an end listener left on this view's reused animator by animateDisappear, which would
 * otherwise hide the view when this fade ends.
 */
fun View.animateAppear(duration: Long = 500) {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).setListener(null)
}

/**
 * The view is set to GONE only when the fade ends, so it keeps its layout space while fading.
 */
fun View.animateDisappear(duration: Long = 350) {
    alpha = 1f
    animate().alpha(0f).setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
            }
        })
}

fun View.animateExpandVerticallyWrap(duration: Long = 350): Animation =
    animateExpandVertically(WRAP_CONTENT, duration)

fun View.animateExpandVerticallyMatch(duration: Long = 350): Animation =
    animateExpandVertically(MATCH_PARENT, duration)

private fun View.animateExpandVertically(heightParams: Int, duration: Long): Animation {
    // The cast requires the parent to be a View.
    val widthSpec = View.MeasureSpec.makeMeasureSpec((parent as View).width, View.MeasureSpec.EXACTLY)
    val heightSpec = when (heightParams) {
        // UNSPECIFIED lets the view report its natural content height.
        WRAP_CONTENT -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        MATCH_PARENT -> View.MeasureSpec.makeMeasureSpec((parent as View).height, View.MeasureSpec.EXACTLY)
        else -> 0
    }
    measure(widthSpec, heightSpec)
    val targetHeight = measuredHeight

    // Starts from 1 pixel, so the view grows from almost nothing once it is made visible.
    layoutParams.height = 1
    visibility = View.VISIBLE

    val anim = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The last frame sets the asked height parameter (WRAP_CONTENT or MATCH_PARENT) instead
            // of the measured pixel height, so later content changes can still resize the view.
            layoutParams.height =
                if (interpolatedTime == 1f) heightParams
                else (targetHeight * interpolatedTime).toInt()
            // For example, a targetHeight of 400 at interpolatedTime 0.5 gives 200 px.
            requestLayout()
        }

        // Returning true tells the framework that this animation changes the view's bounds.
        override fun willChangeBounds(): Boolean = true
    }
    anim.interpolator = DecelerateInterpolator()
    anim.duration = duration
    startAnimation(anim)
    return anim
}

fun View.animateCollapseVertically(duration: Long = 350): Animation {
    // The last measured height is used, so a view that was never measured has 0 here.
    val initialHeight = measuredHeight

    val anim = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The last frame hides the view instead of setting height 0, so layoutParams.height
            // keeps its last small value until something sets it again.
            if (interpolatedTime == 1f) {
                visibility = View.GONE
            } else {
                // For example, an initial height of 300 at time 0.25 gives 300 - 75 = 225 px.
                layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }
    anim.interpolator = DecelerateInterpolator()
    anim.duration = duration
    startAnimation(anim)
    return anim
}

/**
 * Animates swapping of the positions of the given child [View] and the view which is next to it in this [LinearLayout]
 * @param child1 [View] to swap position with the next one
 * @param duration Duration of the animation in milliseconds
 */
fun LinearLayout.animateSwapWithNext(child1: View, duration: Long = 350) {
    val myIndex = indexOfChild(child1)
    if (myIndex < 0) {
        throw IllegalArgumentException("Specified view is not a child of this LinearLayout")
    } else if (myIndex >= childCount - 1) {
        throw IllegalArgumentException("Specified view is the last one is view hierarchy!")
    }
    // Both positions are saved so the end action can reset them once the children have been
    // reordered.
    val otherView = getChildAt(myIndex + 1)!!
    val myX = child1.x
    val myY = child1.y
    val otherX = otherView.x
    val otherY = otherView.y
    val otherViewAnimator = otherView.animate().setDuration(duration)
    // The first view's end action finishes the swap: it resets both positions and moves the other
    // view to the first view's index, so the layout order carries the swap.
    val myViewAnimator = child1.animate().setDuration(duration).withEndAction {
        otherViewAnimator.cancel()
        child1.x = myX
        child1.y = myY
        otherView.x = otherX
        otherView.y = otherY
        removeView(otherView)
        addView(otherView, myIndex)
        invalidate()
        child1.requestLayout()
        otherView.requestLayout()
    }
    when (orientation) {
        LinearLayout.HORIZONTAL -> {
            // For example, with myX 0 and a next view 120 px wide, this view slides to 120 and the
            // next view slides to 0.
            myViewAnimator.x(myX + otherView.width).start()
            otherViewAnimator.x(myX).start()
        }
        LinearLayout.VERTICAL -> {
            myViewAnimator.y(myY + otherView.height).start()
            otherViewAnimator.y(myY).start()
        }
    }
}

fun Snackbar.showDelayed() {
    // Handler() uses the calling thread's Looper, so the call needs a thread that has one.
    Handler().postDelayed({
        show()
    }, 400)
}

fun View.hideSoftKeyboard(context: Context) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/**
 * This is true only when every bit of flag is set. For example, flags 0b0110 with flag 0b0100
 * gives true, and with flag 0b1100 gives false.
 */
fun Window.checkFlag(flag: Int) = attributes.flags and flag == flag

/**
 * Always returns 200, whatever the scroller's state.
 */
val OverScroller.duration: Int
    get() = 200
