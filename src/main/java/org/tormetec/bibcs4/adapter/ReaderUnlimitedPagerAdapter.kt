package org.tormetec.bibcs4.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import org.tormetec.bibcs4.fragment.ReaderPageFragment
import org.tormetec.bibcs4.model.ChapterFilter
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.Metadata

/**
 * Custom PagerAdapter that employs full chapter count of the book
 *
 * Also modified to add 0th (previous book last chapter) and (n + 1)th (next book first chapter)
 * fragments to be able to transfer the user from one book to another
 */
class ReaderUnlimitedPagerAdapter(
    manager: FragmentManager,
    private val metadata: Metadata,
    data: LocationSet,
    storedData: Bundle?,
    callback: ReaderPageFragment.ActivityCommunicationCallback
) : ReaderPagerAdapter(manager, callback) {

    /** Id of the book associated with current adapter */
    private val currentBook: Int = data.book

    /** Book order of the previous book (for 0th fragment) */
    private val previousBook: Int = metadata.getPreviousBookOrder(currentBook)

    /** Chapter order of the previous book (for 0th fragment)*/
    private val previousChapter: Int = metadata.getBookSize(previousBook)

    /** Book order of the next book (for (n + 1)th fragment) */
    private val nextBook: Int = metadata.getNextBookOrder(currentBook)

    /** Chapter order of the next book (for (n + 1)th fragment) */
    private val nextChapter: Int = 1

    /** Chapter that needs to scroll to after instantiation */
    private var scrollRequestPosition: Int = data.chapter

    /** Y offset (scroll ratio) that needs to scroll to after instantiation */
    private val scrollRequestRatio: Float = data.scrollRatio

    /** Bookmark restore data */
    private val scrollRequestBundle: Bundle? = storedData

    /**
     * This describes the boundary page at position 0, with scroll ratio 0 so it opens at the top.
     * The title matches that page's title.
     */
    fun getPreviousLocationSet() = LocationSet(
        getPageTitle(0),
        previousBook,
        previousChapter,
        0f
    )

    fun getNextLocationSet() = LocationSet(
        getPageTitle(this.count - 1),
        nextBook,
        nextChapter,
        0f
    )

    /**
     * Chapters 1..n sit at positions 1..n. Position 0 holds the previous book's last chapter and
     * position n+1 the next book's first. For example, a 50-chapter book gives count 52.
     */
    override fun getCount() = metadata.getBookSize(currentBook) + 2

    override fun getItem(position: Int): Fragment {
        val (book, chapter) = when (position) {
            0 -> previousBook to previousChapter
            // Checked before the else branch, so the last position maps to the next book rather
            // than to chapter n+1 of the current book.
            this.count - 1 -> nextBook to nextChapter
            else -> currentBook to position
        }
        var ratio = -1f
        var storedData: Bundle? = null
        // data.chapter works as a position because chapter numbers equal positions here. The
        // request is consumed once and reset to -1.
        if (position == scrollRequestPosition) {
            scrollRequestPosition = -1
            ratio = scrollRequestRatio
            storedData = scrollRequestBundle
        }
        return ReaderPageFragment.newInstance(
            book,
            chapter,
            ChapterFilter.EVERYTHING,
            ratio,
            storedData,
            metadata.constructCsTitle(book, chapter),
            metadata.constructRuTitle(book, chapter),
            metadata.constructRuChapterCoords(book, chapter)
        )
    }

    override fun getPageTitle(position: Int): String {
        return when (position) {
            0 -> metadata.constructRuChapterCoords(previousBook, previousChapter)
            this.count - 1 -> metadata.constructRuChapterCoords(nextBook, nextChapter)
            else -> metadata.constructRuChapterCoords(currentBook, position)
        }
    }

}
