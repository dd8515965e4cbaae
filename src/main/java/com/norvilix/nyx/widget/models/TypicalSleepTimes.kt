/*
 * Immutable pair of typical wake and bed times, each held as a Double.
 */
package com.norvilix.nyx.widget.models

data class TypicalSleepTimes(
    val wakeTime: Double,
    val bedTime: Double,
)
