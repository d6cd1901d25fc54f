/*
 * Blocks all touch and key input while isLocked is true by reporting it as handled without
 * reaching TabLayout; unlocked, every event passes through unchanged.
 */
package org.tormetec.bibcs4.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

import com.google.android.material.tabs.TabLayout

class LockableTabLayout : TabLayout {

    var isLocked: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Intercepting while locked takes touches away from the tab views, and onTouchEvent then
        // swallows them.
        return isLocked || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return isLocked || super.onTouchEvent(event)
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean {
        return isLocked || super.executeKeyEvent(event)
    }
}
