package com.norvilix.nyx.RiseHealthKit.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents an entry in sleep_classification table.
 */
@Entity("sleep_classification")
data class SleepClassification(
    @PrimaryKey @ColumnInfo("timestamp") val timestamp: Long,
    @ColumnInfo("confidence") val confidence: Int,
    @ColumnInfo("motion") val motion: Int,
    @ColumnInfo("light") val light: Int,
)
