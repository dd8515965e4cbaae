package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment

/**
 * The body of one query sent to the ingest and widget endpoints: the query's data plus the
 * request metadata of BulkIngestion.
 */
class QueryData(
    val activities: List<HealthKitActivityInterval>,
    val healthConnectActivities: List<HealthKitActivityInterval>,
    val applicationUsageEvents: List<ApplicationUsageEvent>,
    val build: String?,
    val endDate: String,
    val healthKitSleepActivities: List<SleepActivity>,
    val googleFitSleepSessions: List<GoogleFitSleepSession>,
    val healthConnectSleepSessions: List<GoogleFitSleepSession>,
    val androidSleepSegments: List<SleepSegment>,
    val androidSleepClassifications: List<SleepClassification>,
    val activityTransitions: List<ActivityTransition>,
    val batteryStatus: List<BatteryStatus>,
    val isBackground: Boolean?,
    val jwtToken: String?,
    val motionActivities: List<MotionActivityEvent>,
    val personId: String?,
    val queryDate: String,
    val sleepActivities: List<SleepActivityInterval>,
    val legacySoftsleep: List<SleepActivityInterval>,
    val droidSleep: List<SleepActivityInterval>,
    val screenSleep: List<SleepActivityInterval>,
    val droidSleepML: List<SleepActivityInterval>,
    val sleepDate: String,
    val sleepSessions: List<SleepActivity>,
    val source: String?,
    val startDate: String,
    val tz: String?,
    val utcOffset: Int?,
    val version: String?,
    val hasPhysicalActivityPermission: Boolean?
)
