/*
 * SoftSleepQuery carries everything one sleep query is built from: up to three single SoftSleep
 * results, a list of droidSleepML results, Google Fit and Health Connect sleep sessions, platform
 * sleep segments and classifications, activity transitions, battery readings, step and user
 * activities, plus the caller's identity and the query window. Only sleepActivities and toString
 * compute anything; every other member is stored as given.
 */
package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep

/**
 * startDate and endDate are epoch milliseconds, since toString formats them as such. The three
 * nullable SoftSleep fields are checked in the order droidSleep, screenSleep, softSleep by the
 * extension helpers, so a later one is used only when every earlier one is null.
 */
class SoftSleepQuery(
    val softSleep: SoftSleep? = null,
    val droidSleep: SoftSleep? = null,
    val droidSleepML: List<SoftSleep> = listOf(),
    val screenSleep: SoftSleep? = null,
    val googleFitSleepSessions: List<GoogleFitSleepSession> = listOf(),
    val healthConnectSleepSessions: List<GoogleFitSleepSession> = listOf(),
    val androidSleepSegments: List<SleepSegment> = listOf(),
    val androidSleepClassifications: List<SleepClassification> = listOf(),
    val activityTransitions: List<ActivityTransition> = listOf(),
    val batteryStatus: List<BatteryStatus> = listOf(),
    val stepActivities: List<StepActivity> = listOf(),
    val healthConnectStepActivities: List<StepActivity> = listOf(),
    val userActivities: List<UserActivity> = listOf(),
    val personId: String? = null,
    val jwtToken: String? = null,
    val startDate: Long,
    val endDate: Long,
    val sleepDate: String,
    val isBackground: Boolean,
    val hasPhysicalActivityPermission: Boolean
) {
    /**
     * The two session lists are merged again on every read, with nothing cached, so callers
     * reading it in a loop repeat the merge each time.
     */
    val sleepActivities: List<GoogleFitSleepSession>
        get() = GoogleFitSleepSession.Factory.merge(
            this.googleFitSleepSessions,
            this.healthConnectSleepSessions
        )

    /**
     * Dates are printed as local time with offset rather than raw milliseconds; droidSleepML is
     * left out, and the token shows only whether it is set.
     */
    override fun toString(): String {
        // The time zone and offset printed for the two dates come from the device default at call
        // time, so the same query can print differently after a zone change.
        return "SoftSleepQuery [" +
            "softSleep: ${this.softSleep}, " +
            "droidSleep: ${this.droidSleep}, " +
            "screenSleep: ${this.screenSleep}, " +
            "googleFitSleepSessions: ${this.googleFitSleepSessions}, " +
            "healthConnectSleepSessions: ${this.healthConnectSleepSessions}, " +
            "androidSleepSegments: ${this.androidSleepSegments}, " +
            "androidSleepClassifications: ${this.androidSleepClassifications}, " +
            "activityTransitions: ${this.activityTransitions}, " +
            "batteryStatus: ${this.batteryStatus}, " +
            "stepActivities: ${this.stepActivities}, " +
            "healthConnectStepActivities: ${this.healthConnectStepActivities}, " +
            "userActivities: ${this.userActivities}, " +
            "personId: ${this.personId}, " +
            "jwtToken: ${this.jwtToken?.let { "<hidden>" }}, " +
            "startDate: ${LongToDescriptionString(this.startDate)}, " +
            "endDate: ${LongToDescriptionString(this.endDate)}, " +
            "sleepDate: ${this.sleepDate}, " +
            "isBackground: ${this.isBackground}, " +
            "hasPhysicalActivityPermission: ${this.hasPhysicalActivityPermission}" +
            "]]"
    }
}
