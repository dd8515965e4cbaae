package com.norvilix.nyx.RiseHealthKit

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import java.util.concurrent.TimeUnit

/**
 * Steps counted in one time bucket; startDate and endDate are epoch milliseconds.
 */
data class StepActivity(
    val startDate: Long,
    val endDate: Long,
    val steps: Double
) {
    companion object Factory {
        /**
         * One entry per Google Fit bucket that holds a step data point; empty buckets add nothing.
         */
        fun create(response: DataReadResponse): MutableList<StepActivity> {
            val stepActivities = mutableListOf<StepActivity>()
            for (bucket in response.buckets) {
                for (dataSet in bucket.dataSets) {
                    for (dp in dataSet.dataPoints) {
                        stepActivities.add(
                            StepActivity(
                                startDate = dp.getStartTime(TimeUnit.MILLISECONDS),
                                endDate = dp.getEndTime(TimeUnit.MILLISECONDS),
                                steps = dp.getValue(Field.FIELD_STEPS).asInt().toDouble()
                            )
                        )
                    }
                }
            }
            return stepActivities
        }

        /**
         * One entry per Health Connect group that has a value for the metric.
         */
        fun create(results: List<AggregationResultGroupedByDuration>, metric: AggregateMetric<Long>): MutableList<StepActivity> {
            return results.mapNotNull { group ->
                group.result[metric]?.let {
                    StepActivity(group.startTime.toEpochMilli(), group.endTime.toEpochMilli(), it.toDouble())
                }
            }.toMutableList()
        }

        /**
         * Both sources may count the same steps, so one entry is kept per start time (the larger
         * count), sorted by start time.
         */
        fun merge(googleFit: List<StepActivity>, healthConnect: List<StepActivity>): List<StepActivity> {
            return (googleFit + healthConnect)
                .groupBy { it.startDate }
                .map { (_, activities) -> activities.maxBy { it.steps } }
                .sortedBy { it.startDate }
        }

        fun toNativeArray(stepActivities: List<StepActivity>): WritableNativeArray {
            val array = WritableNativeArray()
            stepActivities.forEach {
                array.pushMap(it.toNativeMap())
            }
            return array
        }
    }

    fun toNativeMap(): WritableNativeMap {
        val map = WritableNativeMap()
        map.putString("startDate", LongToDescriptionString(startDate))
        map.putString("endDate", LongToDescriptionString(endDate))
        map.putDouble("steps", steps)
        return map
    }

    override fun toString(): String {
        return "StepActivity [startDate: ${LongToDescriptionString(startDate)}, endDate: ${LongToDescriptionString(endDate)}, steps: $steps]"
    }
}
