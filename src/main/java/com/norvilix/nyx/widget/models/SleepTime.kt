/*
 * Holds a time range as decimal hours and turns each end into the next matching clock time in the
 * default calendar. Each getter call computes this again, so the result depends on the current
 * time.
 */
package com.norvilix.nyx.widget.models

import java.util.Calendar
import java.util.Date

data class SleepTime(val to: Double, val from: Double) {

    val toDate: Date
        get() = decimalToNextDate(to)

    val fromDate: Date
        get() = decimalToNextDate(from)

    /**
     * Truncates instead of rounding: 22.52 gives 22 h 31 min, because 0.52 × 60 = 31.2.
     */
    private fun decimalToHrsMin(decimal: Double): Pair<Int, Int> {
        val hrs = decimal.toInt()
        val mins = ((decimal - hrs) * 60).toInt()
        return Pair(hrs, mins)
    }

    // If date is in the future return it, if not
    // return the next day
    private fun decimalToNextDate(decimal: Double): Date {
        val (hrs, mins) = decimalToHrsMin(decimal)
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, hrs)
        today.set(Calendar.MINUTE, mins)
        today.set(Calendar.SECOND, 0)
        val now = Date()
        // A time at or after now stays today, and only a strictly earlier one moves to tomorrow.
        // Milliseconds are not reset, so they come from the current time.
        val later = if (today.time.before(now)) {
            today.add(Calendar.DATE, 1)
            today.time
        } else {
            today.time
        }
        return later
    }
}
