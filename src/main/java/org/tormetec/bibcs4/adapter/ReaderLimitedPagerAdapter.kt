package org.tormetec.bibcs4.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import org.tormetec.bibcs4.fragment.ReaderPageFragment
import org.tormetec.bibcs4.model.Location
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.Metadata

/**
 * Custom PagerAdapter that shows one chapter fragment per location of the given set
 */
class ReaderLimitedPagerAdapter(
    manager: FragmentManager,
    private val metadata: Metadata,
    data: LocationSet,
    storedData: Bundle?,
    callback: ReaderPageFragment.ActivityCommunicationCallback
) : ReaderPagerAdapter(manager, callback) {

    val title: String = data.name

    /** Locations shown by current adapter */
    private val locations: List<Location> = data.locations

    /** Chapter that needs to scroll to after instantiation */
    private var scrollRequestPosition: Int = data.chapter

    /** Y offset (scroll ratio) that needs to scroll to after instantiation */
    private val scrollRequestRatio: Float = data.scrollRatio

    /** Bookmark restore data */
    private val scrollRequestBundle: Bundle? = storedData

    override fun getCount() = locations.size

    override fun getItem(position: Int): Fragment {
        val location = locations[position]
        var ratio: Float = -1f
        var storedData: Bundle? = null
        // Only the first fragment built for the requested position gets the saved ratio and
        // bundle. Resetting to -1, which matches no position, makes later rebuilds of that page
        // open with ratio -1 and no stored data.
        if (position == scrollRequestPosition) {
            scrollRequestPosition = -1
            ratio = scrollRequestRatio
            storedData = scrollRequestBundle
        }
        return ReaderPageFragment.newInstance(
            location.book,
            location.chapter,
            location.filter,
            ratio,
            storedData,
            metadata.constructCsTitle(location.book, location.chapter),
            metadata.constructRuTitle(location.book, location.chapter),
            metadata.constructRuChapterCoords(location.book, location.chapter)
        )
    }

    /**
     * Uses the same chapter coordinates that getItem passes to the fragment, so tab and page
     * titles agree.
     */
    override fun getPageTitle(position: Int): String =
        metadata.constructRuChapterCoords(locations[position].book, locations[position].chapter)

}
