/*
 * Gives the reader pager zero pages, passing a BlankCommunicationCallback to the base adapter, so
 * no page fragment is ever created.
 */
package org.tormetec.bibcs4.adapter

import android.view.View

import androidx.fragment.app.FragmentManager

import org.tormetec.bibcs4.fragment.ReaderPageFragment

/**
 * Adapter implementation for Reader blank pages
 */
class ReaderBlankPagerAdapter
/**
 * Constructor
 *
 * @param manager Fragment manager instance
 */
(manager: FragmentManager) : ReaderPagerAdapter(manager, BlankCommunicationCallback()) {

    override fun getCount(): Int {
        return 0
    }

    // Since the count is zero, no position is valid, and any request throws.
    override fun getItem(position: Int): Nothing {
        throw IllegalArgumentException("Adapter is blank")
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return false
    }
}
