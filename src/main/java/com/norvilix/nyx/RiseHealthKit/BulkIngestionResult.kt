/*
 * Sums up a batch of SoftSleepQuery results as the number of distinct calendar days with sleep
 * data and the distinct named sleep sources. The secondary constructor computes both values from
 * the queries, and toDict and nativeMap expose the same two values, the latter as a React Native
 * bridge map.
 */
package com.norvilix.nyx.RiseHealthKit

import com.facebook.react.bridge.WritableNativeMap
import java.util.Calendar
import java.util.Date

data class BulkIngestionResult(
    val daysFound: Int,
    val uniqueSleepActivitySources: List<String>
) {
    /**
     * The two helpers each walk the same query list separately, and neither changes it.
     */
    constructor(softSleepQueries: List<SoftSleepQuery>) : this(
        calculateDaysFound(softSleepQueries),
        calculateUniqueSleepActivitySources(softSleepQueries)
    )


    val toDict: Map<String, Any>
        get() = mapOf(
            "daysFound" to daysFound,
            "uniqueSleepActivitySources" to uniqueSleepActivitySources
        )

    /**
     * A new map is built on every read, so each caller gets its own instance.
     */
    val nativeMap: WritableNativeMap
        get() {
            val map = WritableNativeMap()
            map.putInt("daysFound", daysFound)
            map.putArray(
                "uniqueSleepActivitySources",
                uniqueSleepActivitySources.toReadableArray()
            )
            return map
        }

    companion object {
        /**
         * Each end time is cut back to local midnight in the default time zone. Because Date
         * equality compares milliseconds, sessions ending at 07:00 and 23:00 on the same day
         * collapse to one day.
         */
        private fun calculateDaysFound(softSleepQueries: List<SoftSleepQuery>): Int {
            // One Calendar is reused for every entry. This works because calendar.time returns a
            // new Date each time, so earlier results are not changed.
            val calendar = Calendar.getInstance()
            val daysFromSoftsleep = softSleepQueries.mapNotNull {
                it.softSleep?.let { sleep ->
                    calendar.time = Date(sleep.endDate)
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    calendar.time
                }
            }

            val allSleepActivities = softSleepQueries.flatMap { it.sleepActivities }

            val daysFromSleepSessions = allSleepActivities.map { sleepSession ->
                calendar.time = Date(sleepSession.endDate)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.time
            }

            // The sets are joined, so a day seen in both a soft sleep and a sleep activity counts
            // once. An empty query list gives 0.
            return (daysFromSleepSessions.toSet() + daysFromSoftsleep.toSet()).size
        }

        private fun calculateUniqueSleepActivitySources(softSleepQueries: List<SoftSleepQuery>): List<String> {
            val allSleepActivities = softSleepQueries.flatMap { it.sleepActivities }
            // Entries without a source are dropped, and distinct keeps the first-seen order.
            return allSleepActivities.mapNotNull {
                it.source
            }.distinct()
        }
    }
}
