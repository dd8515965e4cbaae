/*
 * Holds one alarm as a Room row and converts it into a React Native bridge map. The enabled days
 * live in a single comma-separated string: daysToString writes it and parseDays reads it back.
 * toNativeMap nests the time and the sound into sub-maps and expands the days into an int array.
 */
package com.norvilix.nyx.RiseHealthKit.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

@Entity(tableName = "alarm_schedules")
data class AlarmSchedule(
    @PrimaryKey @ColumnInfo("schedule_id") val scheduleId: String,
    @ColumnInfo("enabled") val enabled: Boolean,
    @ColumnInfo("days_enabled") val daysEnabled: String,
    @ColumnInfo("hour") val hour: Int,
    @ColumnInfo("minute") val minute: Int,
    @ColumnInfo("sound_id") val soundId: String,
    @ColumnInfo("sound_title") val soundTitle: String,
    @ColumnInfo("ramp_up_minutes") val rampUpMinutes: Int,
    @ColumnInfo("haptics_enabled") val hapticsEnabled: Boolean,
    @ColumnInfo("volume") val volume: Double,
) {
    /**
     * For example, "1, 3,5" gives [1, 3, 5]. An empty string gives an empty list because the blank
     * piece is dropped. A non-numeric piece throws NumberFormatException.
     */
    fun parseDays(): List<Int> =
        daysEnabled.split(",").filter { it.isNotBlank() }.map { it.trim().toInt() }

    /**
     * The map uses keys that differ from the column names: hour and minute go under alarmTime, and
     * soundId and soundTitle go under song as id and title.
     */
    fun toNativeMap(): WritableMap = Arguments.createMap().apply {
        putString("scheduleId", scheduleId)
        putBoolean("enabled", enabled)
        putMap("alarmTime", Arguments.createMap().apply {
            putInt("hour", hour)
            putInt("minute", minute)
        })
        putArray("daysEnabled", Arguments.createArray().apply {
            parseDays().forEach { day -> pushInt(day) }
        })
        putMap("song", Arguments.createMap().apply {
            putString("id", soundId)
            putString("title", soundTitle)
        })
        putInt("rampUpMinutes", rampUpMinutes)
        putBoolean("hapticsEnabled", hapticsEnabled)
        putDouble("volume", volume)
    }

    companion object {
        /**
         * This is the inverse of parseDays. [1, 3, 5] gives "1,3,5", and an empty list gives "",
         * which parseDays reads back as empty.
         */
        fun daysToString(days: List<Int>) = days.joinToString(",")
    }
}
