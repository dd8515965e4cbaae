/*
 * Turns StepActivity intervals into step intervals with dates formatted by LongToDateTimeString
 * and integer step counts.
 */
package com.norvilix.nyx.RiseHealthKit

/**
 * POJO class for Healthkit activity data
 */
class HealthKitActivityInterval(val startDate: String, val endDate: String, val steps: Int =  0)
{
    companion object Factory {
        /**
         * Produces one interval per activity, in the same order; an empty input gives an empty
         * list.
         */
        fun map(stepActivities: List<StepActivity>): List<HealthKitActivityInterval> {
            return stepActivities.map { stepActivity -> map(stepActivity) }
        }

        fun map(stepActivity: StepActivity): HealthKitActivityInterval {
            // Narrows the step count with toInt.
            return HealthKitActivityInterval(
                LongToDateTimeString(stepActivity.startDate),
                LongToDateTimeString(stepActivity.endDate),
                stepActivity.steps.toInt(),
            )
        }
    }

    override fun toString(): String
    {
        return "HealthKitActivityInterval [startDate=" + startDate + ", endDate=" + endDate + ", steps=" + steps + "]"
    }
}
