package org.tormetec.bibcs4.widget

import android.graphics.Point

import org.tormetec.bibcs4.model.Favorite

/**
 * Coordinates are read from the mutable Point at each call, not at construction.
 */
internal class ReaderPageViewOnDownPointFilter(private val point: Point): (Favorite) -> Boolean {

    override fun invoke(it: Favorite): Boolean {
        return it.contains(point.x, point.y)
    }
}
