package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

/**
 * A timestamped sign of activity (epoch milliseconds), from a step bucket or a user activity.
 */
class MotionActivity(val date: Long) {
    companion object Factory {
        /**
         * One activity per step bucket with steps; buckets without steps are dropped.
         */
        fun createWithStepActivities(stepActivities: List<StepActivity>): List<MotionActivity> {
            return stepActivities.filter { it.steps > 0 }.map { MotionActivity(it.startDate) }
        }

        fun createWithUserActivities(userActivities: List<UserActivity>): List<MotionActivity> {
            return userActivities.map { MotionActivity(it.date) }
        }

        /**
         * Sorted by date, as MotionActivitySegment.create expects.
         */
        fun merge(first: List<MotionActivity>, second: List<MotionActivity>): List<MotionActivity> {
            return (first + second).sortedBy { it.date }
        }
    }
}
