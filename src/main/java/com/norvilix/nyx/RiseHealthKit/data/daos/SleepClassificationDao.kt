/*
 * Room queries on the sleep_classification table, all by the timestamp column.
 */
package com.norvilix.nyx.RiseHealthKit.data.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification

@Dao
interface SleepClassificationDao {
    /**
     * An empty list inserts nothing; a conflicting primary key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(sleepClassifications: List<SleepClassification>)

    /**
     * Removes rows up to and including expireDate.
     */
    @Query("DELETE FROM sleep_classification WHERE timestamp <= :expireDate")
    fun deleteLessThanOrEqualToDate(expireDate: Long)

    @Query("DELETE FROM sleep_classification")
    fun deleteAll()

    /**
     * Both bounds are inclusive, and rows come back oldest first.
     */
    @Query("SELECT * FROM sleep_classification WHERE timestamp >= :startDate AND timestamp <= :endDate ORDER BY timestamp ASC")
    fun getInRange(startDate: Long, endDate: Long): List<SleepClassification>

    @Query("SELECT COUNT(*) FROM sleep_classification")
    fun getRowCount(): Int
}
