/*
 * Holds an indexed segment with a boolean state, start and end positions and times; group defaults
 * to 0, ftPair and ftPairFwd to null.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleep.models

data class SleepSegment(
    val index: Int,
    var state: Boolean,
    val start: Int,
    val end: Int,
    val startTime: Long,
    val endTime: Long,
    val rl: Int,
    val elapsedTime: Long,
    var ftPair: Int? = null,
    var ftPairFwd: Int? = null,
    var group: Int = 0
)
