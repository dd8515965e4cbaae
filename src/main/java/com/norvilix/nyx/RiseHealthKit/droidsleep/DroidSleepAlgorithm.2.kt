package com.norvilix.nyx.RiseHealthKit.droidsleep

import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.ActivityData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepSegment
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SourceType

/**
 * Only screen-on events survive the filter, so every returned item has activity true and value
 * 1.0.
 */
fun List<UserActivity>.screenToActivityData(): List<ActivityData> {
    return map { activity ->
        val isScreenOnActivity = activity.type.isScreenOnActivity()
        ActivityData(
            t = activity.date,
            activity = isScreenOnActivity,
            value = if (isScreenOnActivity) 1.0 else 0.0,
            source = SourceType.Screen
        )
    }.filter { it.activity }
}

fun List<SleepClassification>.sleepToActivityData(
    classThreshold: Double
): List<ActivityData> {
    // Activity is true when sleep probability is at or below the threshold. Light and motion pairs
    // missing from the table give 0.0, so they count as active for any non-negative threshold.
    return map { classification ->
        val sleepProbability = SleepProbabilities.calc(classification.light, classification.motion)
        ActivityData(
            t = classification.timestamp,
            activity = sleepProbability <= classThreshold,
            value = sleepProbability,
            source = SourceType.Sleep
        )
    }
}

/**
 * Case-insensitive: a type ending in "true" or containing "App Resumed" counts as screen on.
 */
fun String.isScreenOnActivity(): Boolean {
    return endsWith("true", ignoreCase = true) ||
            contains("App Resumed", ignoreCase = true)
}

fun List<SleepSegment>.largestSleepSegment(): SleepSegment {
    // Throws IllegalStateException when no segment has state false, including for an empty list.
    return this
        .filter { !it.state }
        .maxByOrNull { it.rl } ?: error("No sleep segments found.")
}
