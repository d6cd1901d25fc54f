/*
 * Builds reader page fragments through FragmentStatePagerAdapter and keeps a position-indexed map
 * of the live ones. instantiateItem attaches the activity callback and records each fragment, and
 * destroyItem drops it, so getFragment returns null for pages not currently held. Construction
 * first removes leftover ReaderPageFragment instances from the manager.
 */
package org.tormetec.bibcs4.adapter

import android.os.Parcelable
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import org.tormetec.bibcs4.fragment.ReaderPageFragment

/**
 * Base PagerAdapter for chapter fragments that keeps track of instantiated fragments
 */
abstract class ReaderPagerAdapter(manager: FragmentManager, private val callback: ReaderPageFragment.ActivityCommunicationCallback) :
    FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragmentCache = LinkedHashMap<Int, ReaderPageFragment>()

    init {
        val tx = manager.beginTransaction()
        // Clears pages already in the manager, for example from an earlier adapter, before this
        // adapter adds its own.
        manager.fragments.filterIsInstance<ReaderPageFragment>().forEach { f -> tx.remove(f) }
        tx.commitAllowingStateLoss()
    }

    fun getFragment(position: Int): ReaderPageFragment? = fragmentCache[position]

    override fun instantiateItem(container: ViewGroup, position: Int): ReaderPageFragment =
        (super.instantiateItem(container, position) as ReaderPageFragment)
            .apply {
                // Set on every instantiation, because the parent may return a fragment restored by
                // the manager rather than one newly built by getItem.
                setActivityCommunicationCallback(callback)
                fragmentCache[position] = this
            }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removed before the parent call, so the map never outlives the fragment.
        fragmentCache.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        try {
            super.restoreState(state, loader)
        } catch (e: Exception) {
            //Failures while restoring state are ignored
        }
    }

}
