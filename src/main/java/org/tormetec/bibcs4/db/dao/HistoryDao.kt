package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.tormetec.bibcs4.model.History

/**
 * History Data Access Object
 */
@Dao
abstract class HistoryDao {
    /**
     * Get list of all history records
     */
    @Query("SELECT * FROM History")
    abstract fun getHistory(): List<History>

    /**
     * Insert history record into database
     * @param history history model
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertHistory(history: History): Long

    /**
     * Delete all history records from database
     */
    @Query("DELETE FROM History")
    abstract fun deleteHistory()

    /**
     * Delete all history records matching search query from database
     */
    @Query("DELETE FROM History WHERE searchString LIKE :record")
    abstract fun deleteHistory(record: String)

    /**
     * Delete single history record from database
     * @param history history model
     */
    @Delete
    abstract fun deleteHistory(history: History)
}
