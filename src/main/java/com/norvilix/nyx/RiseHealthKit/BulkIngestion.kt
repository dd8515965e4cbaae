/*
 * BulkIngestion gathers one payload for a person and query date. It holds activity intervals,
 * sleep records from several sources, activity transitions and battery status, along with the
 * token, identity fields and optional device and context fields such as build, time zone, UTC
 * offset, version and permission state. The class holds values only and does no checking, and its
 * one behaviour is the readable string form. The nullable fields may be absent, while the lists,
 * token, personId and queryDate must always be supplied.
 */
package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment

// Structures
class BulkIngestion(
    val activities: List<HealthKitActivityInterval>,
    val healthConnectActivities: List<HealthKitActivityInterval>,
    val build: String?,

    val healthKitSleepActivities: List<SleepActivity>,
    val googleFitSleepSessions: List<GoogleFitSleepSession>,
    val healthConnectSleepSessions: List<GoogleFitSleepSession>,
    val androidSleepSegments: List<SleepSegment>,
    val androidSleepClassifications: List<SleepClassification>,
    val activityTransitions: List<ActivityTransition>,
    val batteryStatus: List<BatteryStatus>,
    val isBackground: Boolean?,
    val jwtToken: String,
    val personId: String,
    val queryDate: String,

    val sleepActivities: List<SleepActivityInterval>,

    val legacySoftsleep: List<SleepActivityInterval>,
    val droidSleep: List<SleepActivityInterval>,
    val screenSleep: List<SleepActivityInterval>,
    val droidSleepML: List<SleepActivityInterval>,

    val source: String?,
    val tz: String?,
    val utcOffset: Int?,
    val version: String?,
    val hasPhysicalActivityPermission: Boolean?
) {
    /**
     * Every list is printed in full, so the string grows with the payload. The token is never
     * printed.
     */
    override fun toString(): String {
        // Lists are printed through their own toString, so each element's string form decides how
        // readable the output is. The token is masked, so this text is the form meant to leave the
        // object.
        return "BulkIngestion [activities: $activities, healthConnectActivities: $healthConnectActivities, build: $build, healthKitSleepActivities: $healthKitSleepActivities, googleFitSleepSessions: $googleFitSleepSessions, healthConnectSleepSessions: $healthConnectSleepSessions, androidSleepSegments: $androidSleepSegments, androidSleepClassifications: $androidSleepClassifications, activityTransitions: $activityTransitions, batteryStatus: $batteryStatus, isBackground: $isBackground, jwtToken: <hidden>, personId: $personId, queryDate: $queryDate, sleepActivities: $sleepActivities, legacySoftsleep=$legacySoftsleep, droidSleep=$droidSleep, screenSleep=$screenSleep, source: $source, tz: $tz, utcOffset: $utcOffset, version: $version, hasPhysicalActivityPermission: $hasPhysicalActivityPermission]"

    }
}
