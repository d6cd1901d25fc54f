package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.tormetec.bibcs4.model.Favorite

/**
 * Favorite Data Access Object
 */
@Dao
abstract class FavoriteDao {
    /**
     * Get list of all favorites
     */
    @Query("SELECT * FROM Favorite")
    abstract fun getFavorites(): List<Favorite>

    /**
     * Select list of favorites by location
     * @param book book
     * @param chapter chapter
     */
    @Query("SELECT * FROM Favorite WHERE book = :book AND chapter = :chapter")
    abstract fun getFavorites(book: Int, chapter: Int): List<Favorite>

    /**
     * Insert favorite into database
     * @param favorite favorite model
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertFavorite(favorite: Favorite): Long

    /**
     * Delete all favorites from database
     */
    @Query("DELETE FROM Favorite")
    abstract fun deleteFavorites()

    /**
     * Delete favorite(s) from database
     * @param favorites vararg of favorite objects
     */
    @Delete
    abstract fun deleteFavorites(vararg favorites: Favorite)
}
