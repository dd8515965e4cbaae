package com.norvilix.nyx.RiseHealthKit.droidsleepml

import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.ModelInputData
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepQueryDataExt

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance; no state is kept between calls, since battery carry-forward lives in local
 * variables.
 */
@Singleton
class DataProcessor @Inject constructor() {

    // Creates a continuous time range from start to end with specified intervals
    fun generateMinuteRange(start: Instant, end: Instant, intervalMinutes: Long = 1): List<Instant> {
        // Using Kotlin's sequence for efficient range generation
        return generateSequence(start) { it.plus(intervalMinutes, ChronoUnit.MINUTES) }
            .takeWhile { !it.isAfter(end) }
            .toList()
    }

    // Joins data with the generated scaffold, filling in missing values with defaults
    fun leftJoinWithScaffold(
        timeRange: List<Instant>,
        motionArray: List<ModelInputData>,
        stepsArray: List<ModelInputData>,
        screenArray: List<ModelInputData>,
        batteryArray: List<ModelInputData>,
        cutoffTime: Instant = Instant.now() // Default to current time if not provided
    ): List<ModelInputData> {
        // Flags indicating if data exists
        val hasMotion = motionArray.isNotEmpty()
        val hasSteps = stepsArray.isNotEmpty()
        val hasScreen = screenArray.isNotEmpty()
        val hasBattery = batteryArray.isNotEmpty()

        // Convert input arrays to maps for efficient lookups by timestamp
        val motionMap = motionArray.associateBy { it.timestamp }
        // associateBy keeps the last entry per timestamp; only entries whose Instant equals a
        // scaffold minute exactly are ever used.
        val stepsMap = stepsArray.associateBy { it.timestamp }
        val screenMap = screenArray.associateBy { it.timestamp }
        val batteryMap = batteryArray.associateBy { it.timestamp }

        // Carried across iterations of map so battery values fill forward; this relies on
        // timeRange being in ascending order.
        var lastKnownBatteryLevel: Double? = null
        var lastKnownBatteryUnplugged: Int? = null

        // Build the joined result
        return timeRange.map { timestamp ->
            // Get existing data points for this timestamp if they exist
            val stepsData = stepsMap[timestamp]
            val screenData = screenMap[timestamp]
            val batteryData = batteryMap[timestamp]
            // Light comes from the motion record, so whether it counts as present depends on
            // motion data.
            val motionData = motionMap[timestamp]

            // Determine if the current timestamp is at or after the cutoff time
            val isAfterCut = timestamp >= cutoffTime

            // Update last known battery status if new data is available for this timestamp
            if (batteryData != null) {
                // batteryMissing reads lastKnownBatteryLevel, so minutes that reuse a
                // carried-forward level count as not imputed.
                lastKnownBatteryLevel = batteryData.batteryLevel
                lastKnownBatteryUnplugged = batteryData.batteryUnplugged
            }

            // Use new battery data if available, otherwise fallback to the last known values
            val currentBatteryLevel = batteryData?.batteryLevel ?: lastKnownBatteryLevel
            val currentBatteryUnplugged = batteryData?.batteryUnplugged ?: lastKnownBatteryUnplugged

            // Create new ModelInputData; values after the cutoff are marked with -2
           ModelInputData(
                timestamp = timestamp,
                motion = if (isAfterCut) -2.0 else getValueOrDefault(hasMotion, motionData?.motion, -1.0, 0.0),
                light = if (isAfterCut) -2.0 else getValueOrDefault(hasMotion, motionData?.light, -1.0, 0.0),
                steps = if (isAfterCut) -2.0 else getValueOrDefault(hasSteps, stepsData?.steps, -1.0, 0.0),
                screenOn = if (isAfterCut) -2 else getValueOrDefault(hasScreen, screenData?.screenOn, -1, 0),
                batteryLevel = if (isAfterCut) -2.0 else getValueOrDefault(hasBattery, currentBatteryLevel, -1.0, 0.0),
                batteryUnplugged = if (isAfterCut) -2 else getValueOrDefault(hasBattery, currentBatteryUnplugged, -1, 0),
                motionMissing = if (isAfterCut) -2 else if (hasMotion && motionData != null) 0 else 1,
                stepsMissing = if (isAfterCut) -2 else if (hasSteps && stepsData != null) 0 else 1,
                screenMissing = if (isAfterCut) -2 else if (hasScreen && screenData != null) 0 else 1,
                batteryMissing = if (isAfterCut) -2 else if (!hasBattery || lastKnownBatteryLevel == null) 1 else 0
            )
        }
    }

    fun processData(input: SleepQueryDataExt, cutoffTime: Instant = Instant.now()): List<ModelInputData> {
        val stepsArray = input.stepActivities.processStepData()
        val motionArray = input.androidSleepClassifications.processClassData()
        val batteryArray = input.batteryStatus.processBatteryStatus()
        val screenArray = input.userActivities.processScreenData()


        val date = input.sleepDate
        // sleepDate must be ISO yyyy-MM-dd, otherwise LocalDate.parse throws.
        val queryStartDate = LocalDate.parse(date).minusDays(1)
        // The window runs from 15:00 the day before sleepDate to 14:59 on sleepDate in the given
        // zone; with the inclusive end that is 1440 minutes, fewer or more on DST change days.
        val startTime = ZonedDateTime.of(queryStartDate, LocalTime.of(15, 0), ZoneId.of(input.tz)).toInstant()
        val endTime = ZonedDateTime.of(LocalDate.parse(date), LocalTime.of(14, 59), ZoneId.of(input.tz)).toInstant()

        val timeRange = generateMinuteRange(startTime, endTime)
        return leftJoinWithScaffold(timeRange, motionArray, stepsArray, screenArray, batteryArray, cutoffTime)
    }

    // Returns the default for an empty source, the default for a missing value, or the value itself
    private fun <T> getValueOrDefault(hasData: Boolean, value: T?, defaultForEmpty: T, defaultForNull: T): T {
        return if (!hasData) {
            defaultForEmpty
        } else {
            // Yields -1 when the whole source is empty and 0 when the source has data but not for
            // this minute.
            value ?: defaultForNull
        }
    }
}
