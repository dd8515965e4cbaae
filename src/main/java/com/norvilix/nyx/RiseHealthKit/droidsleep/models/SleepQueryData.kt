/*
 * Bundles sleep classifications, step activities and user activities for one query, plus optional
 * sleep date and timezone strings.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleep.models

import com.norvilix.nyx.RiseHealthKit.StepActivity
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

/**
 * isBackground defaults to false but is nullable, so a null must still be handled.
 */
data class SleepQueryData(
    val androidSleepClassifications: List<SleepClassification>,
    val stepActivities: List<StepActivity>,
    val userActivities: List<UserActivity>,
    val sleepDate: String? = null,
    val tz: String? = null,
    val isBackground: Boolean? = false
)
