package com.norvilix.nyx.RiseHealthKit.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents an entry in the battery_status table.
 *
 * Stores device battery state and level.
 */
@Entity("battery_status")
data class BatteryStatus(
    @PrimaryKey @ColumnInfo("timestamp") val timestamp: Long,
    @ColumnInfo("battery_state") val batteryState: String,
    @ColumnInfo("battery_level") val batteryLevel: Float
)
