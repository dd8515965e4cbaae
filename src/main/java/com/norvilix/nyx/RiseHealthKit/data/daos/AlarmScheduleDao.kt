/*
 * Reads and edits alarm schedule rows in the alarm_schedules table, keyed by schedule_id. Whole
 * rows come in through insert, which overwrites any row with the same id. Each setter rewrites
 * only its own columns for one id and leaves the rest as stored. All calls are plain blocking
 * functions rather than suspend functions, so the caller chooses the thread.
 */
package com.norvilix.nyx.RiseHealthKit.data.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvilix.nyx.RiseHealthKit.data.entities.AlarmSchedule

@Dao
interface AlarmScheduleDao {
    /**
     * Rows are sorted by hour, then minute, so they come back in time-of-day order.
     */
    @Query("SELECT * FROM alarm_schedules ORDER BY hour, minute")
    fun getAll(): List<AlarmSchedule>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM alarm_schedules WHERE schedule_id = :scheduleId")
    fun getById(scheduleId: String): AlarmSchedule?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(schedule: AlarmSchedule)

    /**
     * This setter and the ones below it match on schedule_id; an unknown id changes no row and
     * raises no error.
     */
    @Query("UPDATE alarm_schedules SET enabled = :enabled WHERE schedule_id = :scheduleId")
    fun setEnabled(scheduleId: String, enabled: Boolean)

    /**
     * The string is stored unchecked, but AlarmSchedule.parseDays later calls toInt on each
     * comma-separated piece, so a non-numeric piece makes it throw.
     */
    @Query("UPDATE alarm_schedules SET days_enabled = :daysEnabled WHERE schedule_id = :scheduleId")
    fun setDaysEnabled(scheduleId: String, daysEnabled: String)

    @Query("UPDATE alarm_schedules SET hour = :hour, minute = :minute WHERE schedule_id = :scheduleId")
    fun setAlarmTime(scheduleId: String, hour: Int, minute: Int)

    @Query("UPDATE alarm_schedules SET sound_id = :soundId, sound_title = :soundTitle WHERE schedule_id = :scheduleId")
    fun setSound(scheduleId: String, soundId: String, soundTitle: String)

    @Query("UPDATE alarm_schedules SET ramp_up_minutes = :rampUpMinutes WHERE schedule_id = :scheduleId")
    fun setRampUpMinutes(scheduleId: String, rampUpMinutes: Int)

    @Query("UPDATE alarm_schedules SET haptics_enabled = :enabled WHERE schedule_id = :scheduleId")
    fun setHapticsEnabled(scheduleId: String, enabled: Boolean)

    @Query("UPDATE alarm_schedules SET volume = :volume WHERE schedule_id = :scheduleId")
    fun setVolume(scheduleId: String, volume: Double)

    @Query("DELETE FROM alarm_schedules WHERE schedule_id = :scheduleId")
    fun deleteById(scheduleId: String)

    @Query("DELETE FROM alarm_schedules")
    fun deleteAll()
}
