package org.tormetec.bibcs4.widget

import android.graphics.Point

import org.tormetec.bibcs4.model.Favorite

/**
 * True for favorites containing the point. Coordinates are read at each call.
 */
internal class ReaderPageViewOnSingleTapPointFilter(private val point: Point): (Favorite) -> Boolean {

    override fun invoke(it: Favorite): Boolean {
        return it.contains(point.x, point.y)
    }
}
