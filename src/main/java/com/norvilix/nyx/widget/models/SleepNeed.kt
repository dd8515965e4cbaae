/*
 * The wake-up time is the start time plus the needed minutes plus a fixed 15 minutes, so 480
 * minutes from 23:00 gives 07:15.
 */
package com.norvilix.nyx.widget.models

import java.util.Date
import java.util.concurrent.TimeUnit

data class SleepNeed(
    val needMinutes: Int
) {
    fun idealWakeUp(from: Date = Date()): Date {
        return Date(from.time + (TimeUnit.MINUTES.toMillis(needMinutes.toLong()) + TimeUnit.MINUTES.toMillis(15L)))
    }
}
