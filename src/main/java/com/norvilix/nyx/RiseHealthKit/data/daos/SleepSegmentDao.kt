/*
 * Room queries on the sleep_segment table, with whole-table and date-range reads in ascending
 * start order.
 */
package com.norvilix.nyx.RiseHealthKit.data.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment

/**
 * Segments are keyed and filtered by their start time (column "timestamp").
 */
@Dao
interface SleepSegmentDao {
    /**
     * A segment whose primary key already exists overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(sleepSegments: List<SleepSegment>)

    @Query("DELETE FROM sleep_segment WHERE timestamp <= :expireDate")
    fun deleteLessThanOrEqualToDate(expireDate: Long)

    @Query("DELETE FROM sleep_segment")
    fun deleteAll()

    @Query("SELECT * FROM sleep_segment ORDER BY timestamp ASC")
    fun getAll(): List<SleepSegment>

    /**
     * A segment that starts inside the range is returned even when it ends after endDate.
     */
    @Query("SELECT * FROM sleep_segment WHERE timestamp >= :startDate AND timestamp <= :endDate ORDER BY timestamp ASC")
    fun getInRange(startDate: Long, endDate: Long): List<SleepSegment>

    @Query("SELECT COUNT(*) FROM sleep_segment")
    fun getRowCount(): Int
}
