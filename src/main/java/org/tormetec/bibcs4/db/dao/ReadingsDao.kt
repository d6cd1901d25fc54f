package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import org.tormetec.bibcs4.model.ReadingsPlan

/**
 * Readings Data Access Object
 */
@Dao
abstract class ReadingsDao {
    /**
     * Select all plans
     */
    @Query("SELECT * FROM ReadingsPlan")
    abstract fun getPlans(): List<ReadingsPlan>

    /**
     * Select plan by ID
     * @param id plan ID
     */
    @Query("SELECT * FROM ReadingsPlan WHERE id = :id")
    abstract fun getPlan(id: Long): ReadingsPlan

    /**
     * Insert record into database
     * @param plan readings plan
     */
    @Insert
    abstract fun insertPlan(plan: ReadingsPlan): Long

    /**
     * Delete record from database
     * @param plan readings plan
     */
    @Delete
    abstract fun deletePlan(plan: ReadingsPlan)

    /**
     * Update record in database
     * @param plan readings plan
     */
    @Update
    abstract fun updatePlan(plan: ReadingsPlan)

    /**
     * Get max order number among plans
     */
    @Query("SELECT MAX(ord) FROM ReadingsPlan")
    abstract fun getMaxPlanOrder(): Int
}
