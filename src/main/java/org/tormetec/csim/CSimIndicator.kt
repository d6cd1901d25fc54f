/*
 * A text view that briefly flashes the last typed text. It starts invisible and tints its
 * background with the theme's indicatorBackgroundColor, and splash sets the text and plays the
 * short splash animation.
 */
package org.tormetec.csim

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows output symbol indicator
 */
class CSimIndicator(context: Context, attrs: AttributeSet?) : AppCompatTextView(ContextThemeWrapper(context, R.style.CSim_Indicator), attrs) {

  private val splashAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.splash_short)

  init {
    visibility = View.INVISIBLE
    TypedValue().also { typedValue ->
      context.theme.resolveAttribute(R.attr.indicatorBackgroundColor, typedValue, true)
      val color = typedValue.data
      // The theme color is multiplied into the existing background; with no background, nothing is
      // tinted.
      background?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }
  }

  fun splash(text: CharSequence) {
    // Splashes only when this view is shorter than its parent; if the parent is not a View the
    // bound is 0, so nothing is shown. Because visibility stays INVISIBLE, the text is drawn only
    // while the animation runs.
    if (height < (parent as? View)?.height ?: 0) {
      this.text = text
      startAnimation(splashAnimation)
    }
  }
}
