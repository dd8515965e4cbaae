/*
 * Bundles the sleep classifications, step activities, user activities and battery statuses for one
 * query, with an optional date and time zone as strings and a nullable background flag that
 * defaults to false.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml.models

import com.norvilix.nyx.RiseHealthKit.StepActivity
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

data class SleepQueryDataExt(
    val androidSleepClassifications:List<SleepClassification>,
    val stepActivities: List<StepActivity>,
    val userActivities: List<UserActivity>,
    val batteryStatus: List<BatteryStatus>,
    val sleepDate: String?=null,
    val tz: String?=null,
    val isBackground: Boolean?=false
)
