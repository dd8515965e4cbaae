package com.norvilix.nyx.RiseHealthKit.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Represents an entry in activity transitions table.
 * Uses compound primary key of (timestamp, activity_type, transition_type)
 * to allow multiple transition types for the same activity at the same time.
 */
@Entity(tableName = "activity_transitions", primaryKeys = ["timestamp", "activity_type", "transition_type"])
data class ActivityTransition(
    @ColumnInfo("timestamp")
    val timestamp: Long,
    @ColumnInfo("activity_type")
    val activityType: String,
    @ColumnInfo("transition_type")
    val transitionType: String
)
