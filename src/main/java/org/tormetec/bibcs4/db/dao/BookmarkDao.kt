package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import org.tormetec.bibcs4.model.Bookmark
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.model.BookmarkLocation

/**
 * Bookmark Data Access Object
 */
@Dao
abstract class BookmarkDao {
    /**
     * Select all bookmark groups
     */
    @Query("SELECT * FROM BookmarkGroup ORDER BY ord ASC")
    abstract fun getGroups(): List<BookmarkGroup>

    /**
     * Get max order number of bookmarks within a group
     * @param groupId group ID
     */
    @Query("SELECT MAX(ord) FROM Bookmark WHERE groupId = :groupId")
    abstract fun getMaxOrderInGroup(groupId: Long): Int

    /**
     * Select all bookmarks that belong to a group
     * @param groupId group ID
     */
    @Query("SELECT * FROM Bookmark WHERE groupId =:groupId ORDER BY ord ASC")
    abstract fun getBookmarksForGroup(groupId: Long): List<Bookmark>

    /**
     * Select bookmark by ID
     * @param id bookmark ID
     */
    @Query("SELECT * FROM Bookmark WHERE id = :id")
    abstract fun getBookmark(id: Long): Bookmark

    /**
     * Select bookmark with locations
     */
    @Transaction
    open fun getBookmarkWithLocations(id: Long): Bookmark {
        // Locations are looked up by the id argument rather than by a field of the loaded
        // bookmark. Both reads run inside one transaction, so they see the same state.
        return getBookmark(id).apply { locations = getBookmarkLocations(id) }
    }

    /**
     * Select all locations that belong to a bookmark
     * @param bookmarkId bookmark ID
     */
    @Query("SELECT * FROM BookmarkLocation WHERE bookmarkId = :bookmarkId ORDER BY ord ASC")
    abstract fun getBookmarkLocations(bookmarkId: Long): List<BookmarkLocation>

    /**
     * Insert bookmark with locations
     * @param bookmark bookmark object
     */
    @Transaction
    open fun insertBookmarkWithLocations(bookmark: Bookmark): Long {
        // Returns the bookmark's row ID. The bookmark and its locations are written in one
        // transaction, so a failure on any location leaves none of them stored.
        return insertBookmark(bookmark).also { bookmarkId ->
            bookmark.locations.forEachIndexed { index, location ->
                BookmarkLocation().apply {
                    // Points each location at the row ID just returned by insertBookmark, not at
                    // the id field of the passed bookmark.
                    this.bookmarkId = bookmarkId
                    // ord is the 0-based list position, so the third location gets ord 2.
                    // getBookmarkLocations then returns the locations in the order they were
                    // given.
                    this.ord = index
                    this.book = location.book
                    this.chapter = location.chapter
                    this.filter = location.filter
                }.let { insertLocation(it) }
            }
        }
    }

    /**
     * Insert group
     * @param group Group object
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertGroup(group: BookmarkGroup): Long

    /**
     * Insert bookmark record into database
     * @param bookmark Bookmark object
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertBookmark(bookmark: Bookmark): Long

    /**
     * Insert location record into database
     * @param location location object
     */
    @Insert
    abstract fun insertLocation(location: BookmarkLocation): Long

    /**
     * Update bookmark
     * @param bookmark Bookmark object
     */
    @Update
    abstract fun updateBookmark(bookmark: Bookmark)

    /**
     * Update bookmark group
     * @param group group object
     */
    @Update
    abstract fun updateGroup(group: BookmarkGroup)

    /**
     * Delete bookmark group
     * @param group group object
     */
    @Delete
    abstract fun deleteGroup(group: BookmarkGroup)

    /**
     * Delete bookmarks from database
     * @param bookmark vararg of bookmark objects
     */
    @Delete
    abstract fun deleteBookmarks(vararg bookmark: Bookmark)

    /**
     * Delete all bookmarks that belong to given group
     * @param groupId group ID
     */
    @Query("DELETE FROM Bookmark WHERE groupId = :groupId")
    abstract fun deleteBookmarksFromGroup(groupId: Long)
}
