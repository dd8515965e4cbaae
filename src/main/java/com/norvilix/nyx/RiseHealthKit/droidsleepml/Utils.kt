/*
 * Maps raw step, sleep-classification, screen and battery records into time-sorted ModelInputData
 * rows truncated to the minute, each filling only its own scaled features. Screen and battery rows
 * keep the earliest record per minute. Helpers run-length encode a boolean series, take a centered
 * moving mean and find the first row holding -2.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml

import com.norvilix.nyx.RiseHealthKit.StepActivity
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.ModelInputData
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.RunLengthEncoding
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.ln

/**
 * Steps become ln(1 + steps), so 0 steps gives 0.0 and large counts are compressed; rows sharing a
 * minute are all kept.
 */
fun List<StepActivity>.processStepData(): List<ModelInputData> {
    return sortedBy { it.startDate }.map {
        ModelInputData(
            timestamp = Instant.ofEpochMilli(it.startDate).truncatedTo(ChronoUnit.MINUTES),
            steps = ln(1 + it.steps)
        )
    }
}

fun List<SleepClassification>.processClassData(): List<ModelInputData> {
    // Motion and light are divided by 6.0, so 3 becomes 0.5; other features keep their defaults.
    return sortedBy { it.timestamp }.map {
        ModelInputData(
            timestamp = Instant.ofEpochMilli(it.timestamp).truncatedTo(ChronoUnit.MINUTES),
            motion = it.motion / 6.0,
            light = it.light / 6.0
        )
    }
}

fun List<UserActivity>.processScreenData(): List<ModelInputData> {
    return sortedBy { it.date }.map {
        ModelInputData(
            timestamp = Instant.ofEpochMilli(it.date).truncatedTo(ChronoUnit.MINUTES),
            screenOn = if (it.type != "isScreenOn_false") 1 else 0 // 0 only when the screen turned off
        )
    }.distinctBy { it.timestamp } // keep the first entry per minute
}


fun List<BatteryStatus>.processBatteryStatus(): List<ModelInputData> {
    return sortedBy { it.timestamp }.map {
        ModelInputData(
            timestamp = Instant.ofEpochMilli(it.timestamp).truncatedTo(ChronoUnit.MINUTES),
            batteryLevel = it.batteryLevel.toDouble() / 100,
            batteryUnplugged = if (it.batteryState == "unplugged") 1 else 0
        )
    }.distinctBy { it.timestamp }
}

/**
 * Splits the series into runs: [true, true, false] yields lengths [2, 1], start positions [0, 2]
 * and values [true, false]; empty input gives three nulls.
 */
fun calculateRLE(activity: List<Boolean>): RunLengthEncoding {
    if (activity.isEmpty()) {
        return RunLengthEncoding(null, null, null)
    }

    val lengths = mutableListOf<Int>()
    val positions = mutableListOf<Int>()
    val values = mutableListOf<Boolean>()

    var currentRun = 1
    var position = 0
    var currentValue = activity[position]

    // For a one-element list this range is empty, so only the final run below is recorded.
    for (i in 1..activity.lastIndex) {
        if (activity[i] == currentValue) {
            currentRun++
        } else {
            lengths.add(currentRun)
            positions.add(position)
            values.add(currentValue)

            position = i
            currentValue = activity[i]
            currentRun = 1
        }
    }

    // Add final run
    lengths.add(currentRun)
    positions.add(position)
    values.add(currentValue)

    return RunLengthEncoding(lengths, positions, values)
}

/**
 * Each output is the mean of up to window/2 neighbours on each side, clipped at the ends: with
 * window 5, index 0 averages indices 0 to 2.
 */
fun FloatArray.centeredWindowedMean(window: Int = 5, minPeriods: Int = 1): FloatArray {
    val offset = window / 2
    val full = FloatArray(this.size)

    for (i in this.indices) {
        val start = maxOf(0, i - offset)
        val end = minOf(this.size, i + offset + 1)
        full[i] = if (end - start >= minPeriods) {
            this.sliceArray(start until end).average().toFloat()
        } else {
            this[i]
        }
    }
    return full
}


/**
 * Returns the first index whose row has any checked field equal to -2, or size when none does, so
 * the result works as an exclusive end.
 */
fun List<ModelInputData>.findCutoffIndex(): Int {
    return indexOfFirst {
        it.motion == -2.0 ||
                it.light == -2.0 ||
                it.steps == -2.0 ||
                it.screenOn == -2 ||
                it.batteryLevel == -2.0 ||
                it.batteryUnplugged == -2 ||
                it.motionMissing == -2 ||
                it.stepsMissing == -2 ||
                it.screenMissing == -2 ||
                it.batteryMissing == -2
    }.let { if (it == -1) size else it }
}
