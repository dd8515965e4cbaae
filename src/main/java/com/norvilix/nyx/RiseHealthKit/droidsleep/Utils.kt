/*
 * Turns step samples into timestamped step activity events, compresses boolean activity sequences
 * into runs, and reads the hour of an instant in a time-zone ID that defaults to UTC.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleep

import android.util.Log
import com.norvilix.nyx.RiseHealthKit.StepActivity
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.ActivityData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.RunLengthEncoding
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SourceType
import java.time.Instant
import java.time.ZoneId

/**
 * Android data streams are discreet events.
 * The discreet timestamped events are used as:
 * 1. Boolean activities - used for steps and screen status
 * 2. Floating point values - used for sleep probabilities.
 */
fun List<StepActivity>.stepToActivityData(): List<ActivityData> {
    // Sorting by startDate makes index - 1 the previous sample in time, so the change test
    // compares neighbours.
    val sortedSteps = sortedBy { it.startDate }
    return sortedSteps.mapIndexedNotNull { index, data ->
        when {
            // A later sample becomes an event only when its count is nonzero and differs from the
            // previous one; e.g. counts 0, 5, 5, 3 give events for 5 and 3 only.
            index > 0 && (data.steps - sortedSteps[index - 1].steps != 0.0) && data.steps != 0.0 -> ActivityData(
                data.startDate,
                activity = true,
                value = data.steps,
                source = SourceType.Steps
            )
            // The first sample has no predecessor, so it is kept whenever its count is nonzero.
            index == 0 && (data.steps != 0.0) -> ActivityData(
                data.startDate,
                activity = true,
                value = data.steps,
                source = SourceType.Steps
            )
            else -> null
        }
    }
}

fun calculateRLE(activity: List<Boolean>): RunLengthEncoding {
    // Empty input yields all-null fields, not empty lists.
    if (activity.isEmpty()) {
        return RunLengthEncoding(null, null, null)
    }

    val lengths = mutableListOf<Int>()
    val indices = mutableListOf<Int>()
    val values = mutableListOf<Boolean>()

    if (activity.isEmpty()) {
        return RunLengthEncoding(lengths, indices, values)
    }

    var runLength = 1
    var segmentStart = 0
    var currentValue = activity[0]
    // One pass closes a run at each value change; e.g. [true, true, false] gives lengths [2, 1],
    // indices [0, 2], values [true, false].
    for (i in 1 until activity.size) {
        if (activity[i] == currentValue) {
            runLength++
        } else {
            lengths.add(runLength)
            indices.add(segmentStart)
            values.add(currentValue)
            runLength = 1
            segmentStart = i
            currentValue = activity[i]
        }
    }
    // The last run is never closed inside the loop, so it is appended here.
    lengths.add(runLength)
    indices.add(segmentStart)
    values.add(currentValue)
    return RunLengthEncoding(lengths, indices, values)
}

fun calculateLocalGapMidHour(timestampMillis: Long, gapSizeMillis: Long, tz: String? = null): Int {
    // Adding half the gap reads the hour at the gap's midpoint; e.g. a 2-hour gap starting 22:00
    // UTC gives 23.
    val instant = Instant.ofEpochMilli(timestampMillis + gapSizeMillis / 2)
    val midHour = instant.atZone(ZoneId.of(tz ?: "UTC")).hour
    Log.i("Utils", "Local gap mid hour: $midHour")
    return midHour
}

fun Long.hourInTimeZone(tz: String? = null): Int {
    // ZoneId.of throws for an unknown zone ID.
    return Instant.ofEpochMilli(this).atZone(ZoneId.of(tz ?: "UTC")).hour
}
