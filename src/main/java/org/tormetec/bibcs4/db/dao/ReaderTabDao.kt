/*
 * Saves and reloads reader tabs and their ordered locations with Room. insertTabsWithLocations
 * turns each LocationSet into a ReaderTab row and takes its generated ID from insertTab. It then
 * writes each of that set's locations as a ReaderTabLocation keyed by that ID.
 * getTabsWithLocations reads tabs sorted by ord and attaches each tab's locations by tabId. Order
 * is kept through list positions stored as ord, and deleteTabs and deleteLocations clear the two
 * tables separately.
 */
package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.tormetec.bibcs4.model.LocationSet
import org.tormetec.bibcs4.model.ReaderTab
import org.tormetec.bibcs4.model.ReaderTabLocation

/**
 * Reader Tabs Data Access Object
 */
@Dao
abstract class ReaderTabDao {
    /**
     * Select all tabs, that will be displayed in reader
     */
    open fun getTabsWithLocations(): List<ReaderTab> = getTabs().map { tab ->
        tab.apply { locations = getTabLocations(tab.id) }
    }

    /**
     * Insert tabs with their locations in database
     */
    open fun insertTabsWithLocations(tabs: List<LocationSet>) {
        tabs.forEachIndexed { tabIndex, tab ->
            val readerTab = ReaderTab().apply {
                // ord is the tab's list index, e.g. the third tab gets 2, which getTabs sorts on.
                ord = tabIndex
                name = tab.name
                book = tab.book
                chapter = tab.chapter
                scrollRatio = tab.scrollRatio
            }
            // The returned row ID becomes tabId for all of this tab's locations, so the tab row
            // must be inserted before them.
            val readerTabId = insertTab(readerTab)
            tab.locations.forEachIndexed { locationIndex, location ->
                val tabLocation = ReaderTabLocation().apply {
                    tabId = readerTabId
                    // Location ord restarts at 0 within each tab and is used by getTabLocations
                    // for ordering.
                    ord = locationIndex
                    book = location.book
                    chapter = location.chapter
                    filter = location.filter
                }
                insertLocation(tabLocation)
            }
        }
    }

    @Query("SELECT * FROM ReaderTab ORDER BY ord ASC")
    abstract fun getTabs(): List<ReaderTab>

    @Query("SELECT * FROM ReaderTabLocation WHERE tabId = :tabId ORDER BY ord ASC")
    abstract fun getTabLocations(tabId: Long): List<ReaderTabLocation>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTab(tab: ReaderTab): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertLocation(location: ReaderTabLocation)

    @Query("DELETE FROM ReaderTab")
    abstract fun deleteTabs()

    @Query("DELETE FROM ReaderTabLocation")
    abstract fun deleteLocations()
}
