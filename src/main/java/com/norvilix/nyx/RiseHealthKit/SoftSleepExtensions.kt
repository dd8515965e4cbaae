package com.norvilix.nyx.RiseHealthKit

import java.util.TimeZone

/**
 * Seconds east of UTC now, daylight saving included only while it is in force, e.g. 3600 for UTC+1.
 */
fun TimeZone.utcOffset(): Int =
    this.getOffset(System.currentTimeMillis()) / 1000
        
/**
 * Each query yields one source, preferring droidSleep, then screenSleep, then softSleep.
 */
fun List<SoftSleepQuery>.bulkSleepActivities(): List<SleepActivityInterval>
    = SleepActivityInterval.Factory.map(this.map { it.droidSleep ?: it.screenSleep ?: it.softSleep})

fun SoftSleepQuery.sleepActivities(): List<SleepActivityInterval>
    = SleepActivityInterval.Factory.map(listOf(this.droidSleep ?: this.screenSleep ?: this.softSleep))
        
/**
 * Uses the same precedence as sleepActivities, so the version labels the source actually used.
 */
fun SoftSleepQuery.algoVersion(): String = 
    if (this.droidSleep != null) {
        "1.0.0"
    }
    else if (this.screenSleep != null) {
        "0.1.0"
    } else {
        "0.0.2"
    }
