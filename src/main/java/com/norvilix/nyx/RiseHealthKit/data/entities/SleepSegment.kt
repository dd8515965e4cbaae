package com.norvilix.nyx.RiseHealthKit.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents an entry in sleep_segment table.
 */
@Entity("sleep_segment")
data class SleepSegment(
    @PrimaryKey
    @ColumnInfo("timestamp")
    val startTimestamp: Long,
    val endTimestamp: Long,
    val status: Int
)
