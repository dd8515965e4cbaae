/*
 * Converts sleep-stage intervals from Google Fit data points or Health Connect stage records into
 * one form: epoch-millisecond bounds plus a text stage label. It then serializes them for React
 * Native as arrays of maps with formatted date strings. Both factories share getSleepStage, so a
 * code outside 1..6 is logged and kept with the index-0 label rather than dropped.
 */
package com.norvilix.nyx.RiseHealthKit

import androidx.health.connect.client.records.SleepSessionRecord
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Field
import com.norvilix.nyx.utilities.RiseLogger
import java.util.concurrent.TimeUnit

/**
 * Data class for a single sleep stage interval
 */
data class GoogleFitSleepDataPoint (
    val startDate: Long,
    val endDate: Long,
    val stage: String
)
{
    companion object Factory {
        /**
         * The array index equals the stage code, and index 0 is the fallback label. The order must
         * follow the numbering both data sources use.
         */
        private val SLEEP_STAGES = arrayOf(
            "Unused", "Awake (during sleep)", "Sleep", "Out-of-bed",
            "Light sleep", "Deep sleep", "REM sleep"
        )

        /**
         * Flattens every data point of every data set, in order, into one entry each; an empty
         * data set adds nothing. Each point is read through FIELD_SLEEP_SEGMENT_TYPE, so the sets
         * must hold sleep-segment points.
         */
        fun create(dataSets: List<DataSet>, logger: RiseLogger): List<GoogleFitSleepDataPoint> {
            var sleepSegments = mutableListOf<GoogleFitSleepDataPoint>()
            for (dataSet in dataSets) {
                logger.i("Sleep DataSet size:" + dataSet.dataPoints.size, "GoogleFitService")
                for (dp in dataSet.dataPoints) {
                    val value = dp.getValue(Field.FIELD_SLEEP_SEGMENT_TYPE).asInt()
                    val sleepStage = getSleepStage(value, logger)

                    val startDate =
                        dp.getStartTime(TimeUnit.MILLISECONDS)

                    val endDate =
                        dp.getEndTime(TimeUnit.MILLISECONDS)

                    sleepSegments.add(
                        GoogleFitSleepDataPoint(
                            startDate = startDate,
                            endDate = endDate,
                            stage = sleepStage,
                        )
                    )
                }
            }
            return sleepSegments
        }

        /**
         * Health Connect stage codes go through the same table, and their Instant bounds are
         * converted to epoch milliseconds. The output has the same length and order as records.
         */
        fun createHealthConnect(records: List<SleepSessionRecord.Stage>, logger: RiseLogger): List<GoogleFitSleepDataPoint> {
            return records.map {
                val stage = getSleepStage(it.stage, logger)
                GoogleFitSleepDataPoint(
                    startDate = it.startTime.toEpochMilli(),
                    endDate = it.endTime.toEpochMilli(),
                    stage = stage,
                )
            }
        }

        /**
         * Keeps the input order, with one map per point.
         */
        fun toNativeArray(dataPoints : List<GoogleFitSleepDataPoint>): WritableNativeArray
        {
            val result = WritableNativeArray()
            for (dataPoint in dataPoints) {
                result.pushMap(dataPoint.toNativeMap())
            }
            return result
        }

        // Maps a sleep stage ordinal (1..6) to its description in SLEEP_STAGES
        private fun getSleepStage(value: Int, logger: RiseLogger): String {
            // For example, 5 maps to "Deep sleep", while 0 or 7 is logged and maps to "Unused".
            when (value) {
                1 -> {
                    return SLEEP_STAGES[1]
                }
                2 -> {
                    return SLEEP_STAGES[2]
                }
                3 -> {
                    return SLEEP_STAGES[3]
                }
                4 -> {
                    return SLEEP_STAGES[4]
                }
                5 -> {
                    return SLEEP_STAGES[5]
                }
                6 -> {
                    return SLEEP_STAGES[6]
                }
                else -> {
                    logger.e("Unknown Sleep Stage: $value")
                    return SLEEP_STAGES[0]
                }
            }
        }
    }

    /**
     * Dates are sent to JavaScript as strings from LongToDescriptionString, not as raw millisecond
     * numbers.
     */
    fun toNativeMap(): WritableNativeMap
    {
        val result = WritableNativeMap()
        result.putString("startDate", LongToDescriptionString(startDate))
        result.putString("endDate", LongToDescriptionString(endDate))
        result.putString("stage", stage)
        return result
    }

    override fun toString(): String {
        return ("GoogleFitSleepDataPoint [startDate: " + LongToDescriptionString(startDate)
                + ", endDate: " + LongToDescriptionString(endDate)
                + ", stage: " + stage + "]")
    }
}
