/*
 * Ignores swipes and paging keys while isLocked is true; unlocked, every event reaches ViewPager
 * as usual.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class LockableViewPager : ViewPager {

    var isLocked: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Claims the event as handled while locked, so ViewPager never scrolls from it.
        return isLocked || super.onTouchEvent(event)
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        // Swallowing key events stops arrow keys from changing pages.
        return isLocked || super.executeKeyEvent(event)
    }

    /**
     * Intercepting nothing while locked keeps a drag from starting.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !isLocked && super.onInterceptTouchEvent(ev)
    }
}
