/*
 * Holds one timestamped value and activity flag; nextTime, gap, gapMidHour and delta start null
 * until set.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleep.models

data class ActivityData(
    val timestamp: Long,
    var nextTime: Long? = null,
    var activity: Boolean,
    val value: Double,
    val source: SourceType,
    var gap: Long? = null,
    var gapMidHour: Int? = null,
    var delta: Double? = null
)
