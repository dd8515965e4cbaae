/*
 * Room queries on the activity_transitions table, filtered and ordered by the timestamp column.
 */
package com.norvilix.nyx.RiseHealthKit.data.daos

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition

@Dao
interface ActivityTransitionDao {
    /**
     * A row whose primary key is already stored replaces the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(activityTransitions: List<ActivityTransition>)

    @Delete
    fun delete(activityTransition: ActivityTransition)

    @Query("DELETE FROM activity_transitions WHERE timestamp <= :expireDate")
    fun deleteLessThanOrEqualToDate(expireDate: Long)

    @Query("DELETE FROM activity_transitions")
    fun deleteAll()

    @Query("SELECT * FROM activity_transitions ORDER BY timestamp ASC")
    fun getAll(): List<ActivityTransition>

    /**
     * Both bounds are inclusive, so a row at exactly endDate is returned here. That same row is
     * also removed by deleteLessThanOrEqualToDate with that date.
     */
    @Query("SELECT * FROM activity_transitions WHERE timestamp >= :startDate AND timestamp <= :endDate ORDER BY timestamp ASC")
    fun getInRange(startDate: Long, endDate: Long): List<ActivityTransition>

    @Query("SELECT COUNT(*) FROM activity_transitions")
    fun getRowCount(): Int
}
