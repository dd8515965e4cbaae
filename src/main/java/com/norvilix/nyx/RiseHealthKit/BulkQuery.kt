/*
 * Holds one sleep date's collected inputs (step and app-usage activity, several sleep-detection
 * sources, activity transitions and battery readings) as read-only lists and strings, built from a
 * SoftSleepQuery by the companion Factory. The list overload of map calls the single-query
 * overload once per element. The single-query overload renames fields, converts step and
 * user-activity lists through their own types' map functions, turns the Long start and end values
 * into strings with LongToDateTimeString, and passes several sleep sources through as they are.
 * toString builds a labelled text dump of the fields.
 */
package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment

/**
 * Dates are held as strings rather than Longs. hasPhysicalActivityPermission is nullable, so an
 * unknown permission state stays distinct from false.
 */
class BulkQuery(
    val activities: List<HealthKitActivityInterval>,
    val healthConnectActivities: List<HealthKitActivityInterval>,
    val anchorDate: String,
    val applicationUsageEvents: List<ApplicationUsageEvent>,
    val endDate: String,
    val motionActivities: List<MotionActivityEvent>,
    val sleepActivities: List<SleepActivityInterval>,
    val legacySoftsleep: List<SleepActivityInterval>,
    val droidSleep: List<SleepActivityInterval>,
    val screenSleep: List<SleepActivityInterval>,
    val droidSleepML: List<SleepActivityInterval>,
    val googleFitSleepSessions: List<GoogleFitSleepSession>,
    val healthConnectSleepSessions: List<GoogleFitSleepSession>,
    val androidSleepSegments: List<SleepSegment>,
    val androidSleepClassifications: List<SleepClassification>,
    val activityTransitions: List<ActivityTransition>,
    val batteryStatus: List<BatteryStatus>,
    val startDate: String,
    val hasPhysicalActivityPermission: Boolean?,
) {
    /**
     * Naming the companion Factory lets callers write either BulkQuery.map(...) or
     * BulkQuery.Factory.map(...).
     */
    companion object Factory {
        /**
         * The result has the same length and order as the input, and an empty input gives an empty
         * list.
         */
        fun map(softSleepQueries: List<SoftSleepQuery>): List<BulkQuery> {
            val out: MutableList<BulkQuery> = mutableListOf()
            for (softSleepQuery in softSleepQueries) {
                // The overload is chosen by argument type, so this resolves to map(SoftSleepQuery)
                // and not to a recursive call.
                out.add(map(softSleepQuery))
            }
            return out
        }

        /**
         * anchorDate comes from sleepDate, and motionActivities is always an empty list on this
         * path. softSleep, droidSleep and screenSleep are each wrapped in a one-element list
         * before SleepActivityInterval.map. droidSleepML is passed to that map as it is.
         * sleepActivities comes from a method call on the query, not from a stored field.
         */
        fun map(softSleepQuery: SoftSleepQuery): BulkQuery {
            return BulkQuery(
                activities = HealthKitActivityInterval.map(softSleepQuery.stepActivities),
                healthConnectActivities = HealthKitActivityInterval.map(softSleepQuery.healthConnectStepActivities),
                anchorDate = softSleepQuery.sleepDate,
                applicationUsageEvents = ApplicationUsageEvent.map(softSleepQuery.userActivities),
                endDate = LongToDateTimeString(softSleepQuery.endDate),
                motionActivities = listOf(),
                sleepActivities = softSleepQuery.sleepActivities(),
                legacySoftsleep = SleepActivityInterval.map(listOf(softSleepQuery.softSleep)),
                droidSleep = SleepActivityInterval.map(listOf(softSleepQuery.droidSleep)),
                screenSleep = SleepActivityInterval.map(listOf(softSleepQuery.screenSleep)),
                droidSleepML = SleepActivityInterval.map(softSleepQuery.droidSleepML),
                googleFitSleepSessions = softSleepQuery.googleFitSleepSessions,
                healthConnectSleepSessions = softSleepQuery.healthConnectSleepSessions,
                androidSleepSegments = softSleepQuery.androidSleepSegments,
                androidSleepClassifications = softSleepQuery.androidSleepClassifications,
                activityTransitions = softSleepQuery.activityTransitions,
                batteryStatus = softSleepQuery.batteryStatus,
                startDate = LongToDateTimeString(softSleepQuery.startDate),
                hasPhysicalActivityPermission = softSleepQuery.hasPhysicalActivityPermission
            )
        }
    }

    /**
     * Field labels use ": " for most fields and "=" for legacySoftsleep, droidSleep and
     * screenSleep, so any parsing of this text must accept both separators.
     */
    override fun toString(): String {
        return "BulkQuery [" +
               "activities: " +
               "${activities}" + ", healthConnectActivities: " +
               "${healthConnectActivities}" + ", anchorDate: " +
               "${anchorDate}" + ", applicationUsageEvents: " +
               "${applicationUsageEvents}" + ", endDate: " +
               "${endDate}" + ", motionActivities: " +
               "${motionActivities}" + ", sleepActivities: " +
               "${sleepActivities}" + ", legacySoftsleep=" +
               "${legacySoftsleep}" + ", droidSleep=" +
               "${droidSleep}" + ", screenSleep=" +
               "${screenSleep}" + ", googleFitSleepSessions: " +
               "${googleFitSleepSessions}" + ", healthConnectSleepSessions: " +
               "${healthConnectSleepSessions}" + ", androidSleepSegments: " +
               "${androidSleepSegments}" + ", androidSleepClassifications: " +
               "${androidSleepClassifications}" + ", activityTransitions: " +
               "${activityTransitions}" + ", batteryStatus: " +
               "${batteryStatus}" + ", startDate: " +
               "${startDate}" + ", hasPhysicalActivityPermission: " +
               "${hasPhysicalActivityPermission}" + "]"
    }
}
