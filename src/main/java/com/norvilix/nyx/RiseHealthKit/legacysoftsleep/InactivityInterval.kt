/*
 * Turns gaps between consecutive motion segments into candidate inactivity intervals in epoch
 * milliseconds. create keeps gaps of at least thresholdSeconds, merge joins neighbours whose
 * separation is within a threshold, and filter drops intervals that are not longer than a
 * threshold. score rates how close an interval lies to 1am–8am of the current day, and toSoftSleep
 * converts an interval.
 */
package com.norvilix.nyx.RiseHealthKit.legacysoftsleep

import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import java.time.ZonedDateTime

/**
 * Both dates are var because merge extends endDate in place.
 */
class InactivityInterval(var startDate: Long, var endDate: Long) {
    /**
     * Duration in seconds
     */
    fun duration(): Int {
        // Integer division truncates, so 1999 ms counts as 1 second.
        return ((endDate - startDate) / 1000).toInt()
    }

    fun score(): Double {
        //1am
        val scoredStartDate = ZonedDateTime.now().withHour(1).withMinute(0).withSecond(0).withNano(0).toEpochSecond()

        //8am
        val scoredEndDate = ZonedDateTime.now().withHour(8).withMinute(0).withSecond(0).withNano(0).toEpochSecond()

        //7.5 hour in seconds
        val scoredDuration = 2700 * 10.0
        // Sums three distances in seconds: start from 1am today, end from 8am today, and length
        // from 27000 s, so lower is closer; both anchors use today's date in the system zone. For
        // 00:30 to 07:00 today this is 1800 + 3600 + |23400 − 27000| = 9000. Even 1am to 8am
        // scores 1800, because that span is seven hours.
        return Math.abs(scoredStartDate - (startDate / 1000)) + Math.abs(scoredEndDate - (endDate / 1000)) + Math.abs(duration() - scoredDuration)
    }

    override fun toString(): String {
        return "InactivityInterval [startDate: ${LongToDescriptionString(startDate)}, endDate: ${LongToDescriptionString(endDate)}, duration: ${duration()}, score: ${score()}]"
    }

    fun toSoftSleep(): SoftSleep {
        return SoftSleep(startDate, endDate, "0.0.2")
    }

    companion object Factory {
        /**
         * Creates an InactivityInterval from a list of MotionActivities
         * @param activitySegments list of grouped MotionActivities
         * @param thresholdSeconds minimum seconds between two activitySegments to be considered an inactive segment
         */
        fun create(activitySegments: List<MotionActivitySegment>, thresholdSeconds: Int): List<InactivityInterval> {
            val inactivityIntervals = mutableListOf<InactivityInterval>()
            // An empty or one-element list gives an empty range and no intervals.
            for (i in 0..activitySegments.size - 2) {
                val startDate = activitySegments[i].date
                val endDate = activitySegments[i + 1].date
                // The gap runs between adjacent segment start dates in whole seconds, so 59.9 s
                // against a threshold of 60 is dropped.
                if ((endDate - startDate) / 1000 >= thresholdSeconds) {
                    inactivityIntervals.add(InactivityInterval(startDate, endDate))
                }
            }
            return inactivityIntervals
        }

        /**
         * Merges a list of InactivityIntervals
         * @param inactivityIntervals list of InactivityIntervals
         * @param thresholdSeconds Maximum seconds between two inactivity intervals before they can't be merged together.
         */
        fun merge(inactivityIntervals: List<InactivityInterval>, thresholdSeconds: Int): List<InactivityInterval> {
            val mergedInactivityIntervals = mutableListOf<InactivityInterval>()
            // An empty input is handed back as the same list.
            if (inactivityIntervals.size == 0) return inactivityIntervals
            var currentInterval = inactivityIntervals.first()
            for (index in 0..inactivityIntervals.size - 1) {
                if (index == inactivityIntervals.size - 1) {
                    mergedInactivityIntervals.add(currentInterval)
                    return mergedInactivityIntervals
                }
                val nextInterval = inactivityIntervals[index + 1]
                // Each input interval is compared with its list neighbour, so the input must be in
                // time order. Merging overwrites endDate of the kept interval, which is one of the
                // caller's objects. With a threshold of 300, intervals ending at 02:00 and
                // starting at 02:04 become one that ends where the second ends.
                if ((nextInterval.startDate - inactivityIntervals[index].endDate) / 1000 <= thresholdSeconds) {
                    //merge intervals
                    currentInterval.endDate = nextInterval.endDate
                } else {
                    //start a new interval
                    mergedInactivityIntervals.add(currentInterval)
                    currentInterval = nextInterval
                }

            }
            return mergedInactivityIntervals
        }

        fun filter(inactivityIntervals: List<InactivityInterval>, thresholdSeconds: Int): List<InactivityInterval> {
            // Only strictly longer intervals are kept; one exactly at thresholdSeconds is removed.
            return inactivityIntervals
                    .filter { inactivityInterval -> inactivityInterval.duration() > thresholdSeconds }

        }
    }
}
