package org.tormetec.bibcs4.widget

import org.tormetec.bibcs4.model.Favorite

/**
 * Keeps only favorites whose comment is not empty.
 */
internal object ReaderPageViewOnSingleTapCommentFilter: (Favorite) -> Boolean {

    override fun invoke(it: Favorite): Boolean {
        return it.comment.isNotEmpty()
    }

}
