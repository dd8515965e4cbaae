/*
 * Room queries on the user_activity table, which, unlike the other tables here, is filtered by a
 * date column.
 */
package com.norvilix.nyx.RiseHealthKit.data.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

@Dao
interface UserActivityDao {
    /**
     * A row with an existing primary key replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(userActivities: List<UserActivity>)

    /**
     * Deletes rows whose date equals expireDate as well.
     */
    @Query("DELETE FROM user_activity WHERE date <= :expireDate")
    fun deleteLessThanOrEqualToDate(expireDate: Long)

    @Query("DELETE FROM user_activity")
    fun deleteAll()

    @Query("SELECT * FROM user_activity ORDER BY date ASC")
    fun getAll(): List<UserActivity>

    /**
     * Inclusive at both ends, oldest first.
     */
    @Query("SELECT * FROM user_activity WHERE date >= :startDate AND date <= :endDate ORDER BY date ASC")
    fun getInRange(startDate: Long, endDate: Long): List<UserActivity>

    @Query("SELECT COUNT(*) FROM user_activity")
    fun getRowCount(): Int
}
