/*
 * Room queries on the battery_status table, filtered and ordered by timestamp, plus a lookup of
 * the latest row.
 */
package com.norvilix.nyx.RiseHealthKit.data.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus

@Dao
interface BatteryStatusDao {
    /**
     * On a primary key conflict, the new row replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(batteryStatuses: List<BatteryStatus>)

    /**
     * Rows exactly at expireDate are deleted too.
     */
    @Query("DELETE FROM battery_status WHERE timestamp <= :expireDate")
    fun deleteLessThanOrEqualToDate(expireDate: Long)

    @Query("DELETE FROM battery_status")
    fun deleteAll()

    /**
     * Inclusive at both ends and ascending by timestamp.
     */
    @Query("SELECT * FROM battery_status WHERE timestamp >= :startDate AND timestamp <= :endDate ORDER BY timestamp ASC")
    fun getInRange(startDate: Long, endDate: Long): List<BatteryStatus>

    /**
     * Null when the table is empty.
     */
    @Query("SELECT * FROM battery_status ORDER BY timestamp DESC LIMIT 1")
    fun getMostRecent(): BatteryStatus?

    @Query("SELECT COUNT(*) FROM battery_status")
    fun getRowCount(): Int
}
