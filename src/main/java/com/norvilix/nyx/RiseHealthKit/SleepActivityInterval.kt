package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep

/**
 * POJO class for a detected sleep, sent to the backend
 */
class SleepActivityInterval(val startDate: String, val endDate: String) {
    companion object Factory {
        /**
         * One interval per SoftSleep, in the same order; nulls are dropped.
         */
        fun map(softSleeps: List<SoftSleep?>): List<SleepActivityInterval> {
            return softSleeps.filterNotNull().map { softSleep ->
                SleepActivityInterval(
                    LongToDateTimeString(softSleep.startDate),
                    LongToDateTimeString(softSleep.endDate)
                )
            }
        }
    }
}
