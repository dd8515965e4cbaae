/*
 * Immutable record of a shift's minutes and date plus bedtime, wake and previous-bedtime SleepTime
 * values.
 */
package com.norvilix.nyx.widget.models

data class SleepWindow(
    val shiftMinutes: Double,
    val shiftDate: String,
    val sleepWindowsLastCalculatedAt: String,
    val previousBedtimeWindow: SleepTime,
    val bedTime: SleepTime,
    val wakeTime: SleepTime
)
