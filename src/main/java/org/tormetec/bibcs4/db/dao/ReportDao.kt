package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import org.tormetec.bibcs4.model.Report

/**
 * Error Report Data Access Object
 */
@Dao
abstract class ReportDao {
    /**
     * Insert report
     * @param report report
     */
    @Insert
    abstract fun insertReport(report: Report): Long

    /**
     * Select all reports
     */
    @Query("SELECT * FROM Report")
    abstract fun getReports(): List<Report>

    /**
     * Delete report
     * @param report report
     */
    @Delete
    abstract fun deleteReport(report: Report)
}
