/*
 * Groups time-ordered motion activities into segments, each starting at an activity's date and
 * counting that activity plus those within thresholdSeconds after it.
 */
package com.norvilix.nyx.RiseHealthKit.legacysoftsleep

import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.MotionActivity

class MotionActivitySegment(val date: Long, var count: Int) {
    override fun toString(): String {
        return "MotionActivitySegment [date: ${LongToDescriptionString(date)}, count: $count]"
    }

    companion object Factory {
        fun create(motionActivities: List<MotionActivity>, thresholdSeconds: Int): List<MotionActivitySegment> {
            val motionActivitySegments = mutableListOf<MotionActivitySegment>()
            // Count starts at 0, because the loop counts the first activity too.
            var motionActivitySegment = MotionActivitySegment(motionActivities.first().date, 0)
            for (motionActivity in motionActivities) {
                // Distance is measured from the segment's start, not from the previous activity.
                // With 60, activities at 0, 30 and 70 s give a count-2 segment at 0 and a count-1
                // segment at 70.
                if ((motionActivity.date - motionActivitySegment.date) / 1000 <= thresholdSeconds) {
                    motionActivitySegment.count++
                } else {
                    motionActivitySegments.add(motionActivitySegment)
                    motionActivitySegment = MotionActivitySegment(motionActivity.date, 1)
                }

            }
            // Flushes the last open segment, so the result always has at least one entry.
            motionActivitySegments.add(motionActivitySegment)
            return motionActivitySegments
        }
    }
}
