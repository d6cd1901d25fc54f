/*
 * Implements ReaderPageFragment.ActivityCommunicationCallback with fixed answers and no effects.
 * Queries report no full screen, no menu population, no favorites and no action mode, and every
 * action request is ignored.
 */
package org.tormetec.bibcs4.adapter

import androidx.appcompat.view.ActionMode

import java.util.Collections

import org.tormetec.bibcs4.fragment.ReaderPageFragment
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.TextSelection

internal class BlankCommunicationCallback: ReaderPageFragment.ActivityCommunicationCallback {

    override fun isFullScreen() = false

    override fun switchFullScreen(isFull: Boolean) {
        //Do nothing
    }

    override fun getCanPopulateMenu() = false

    /**
     * Returns the same empty set for any book and chapter.
     */
    override fun getFavorites(book: Int, chapter: Int): Set<Favorite> = Collections.emptySet()

    //Blank
    override fun startActionMode(callback: ActionMode.Callback): ActionMode? = null

    override fun addFavorite(text: String, coords: String, book: Int, chapter: Int, selection: TextSelection) {
        //Do nothing
    }

    override fun addReport(text: String, coords: String, book: Int, chapter: Int, isCs: Boolean) {
        //Do nothing
    }

    override fun copySelection(text: String, isCs: Boolean) {
        //Do nothing
    }

    override fun searchDictWord(word: String) {
        //Do nothing
    }
}
