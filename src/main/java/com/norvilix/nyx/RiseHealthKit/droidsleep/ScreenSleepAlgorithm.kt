package com.norvilix.nyx.RiseHealthKit.droidsleep

import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.ActivityData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepQueryData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SourceType
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep
import com.norvilix.nyx.utilities.RiseLogger

import java.util.Date
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ScreenSleepAlgorithm @Inject constructor(
    val logger: RiseLogger
) {
    fun findSleep(data: SleepQueryData): SoftSleep? {
        // Only an explicit true skips detection; null proceeds.
        if (data.isBackground == true) {
            return null
        }

        val activityData = calculateActivity(data)

        // find the ActivityData segment representing sleep
        return findSleepBlock(activityData, data.tz)
    }

    fun calculateActivity(data: SleepQueryData): List<ActivityData> {
        val stepActivityData = data.stepActivities.stepToActivityData()
        logger.d("${stepActivityData.size} step records found", tag = TAG)
        val screenActivityData = data.userActivities.screenToActivityData()
        logger.d("${screenActivityData.size} screen activity records found", tag = TAG)

        return listOf(stepActivityData, screenActivityData)
            .flatten()
            .sortedBy { it.timestamp }
    }

    private fun findSleepBlock(activityData: List<ActivityData>, tz: String?): SoftSleep? {
        if (activityData.isEmpty()) {
            logger.d("No activity data provided", tag = TAG)
            return null
        }

        // Null when no gap was found or the chosen gap has no end time.
        val maxGapInfo = findSleepCenter(activityData, tz) ?: return null
        val (sleepBlock, dataWithGaps) = maxGapInfo
        logger.d("Found sleep center from ${Date(sleepBlock.startDate)} to ${Date(sleepBlock.endDate)}", tag = TAG)

        val result = joinAdjacentSegments(dataWithGaps, sleepBlock)
        logger.d("Joined adjacent sleep segments. Sleep start: ${Date(result.startDate)} end: ${Date(result.endDate)}", tag = TAG)

        val duration = result.duration()
        // The 120 limit applies to the value of duration(), which the log message calls two hours.
        if (duration < 120) {
            logger.d("Sleep duration less than 2 hours so rejecting: $duration", tag = TAG)
            return null
        }
        return result
    }

    private fun joinAdjacentSegments(activityData: List<ActivityData>, sleepBlock: SoftSleep): SoftSleep {
        var start = sleepBlock.startDate
        var end = sleepBlock.endDate
        var duration = sleepBlock.endDate - sleepBlock.startDate
        // Each pass moves one edge to the nearest record beyond it, until the block is longer than
        // four hours or neither side has records left.
        while (duration <= TimeUnit.HOURS.toMillis(4)) {
            // Find segments outside the sleep block - either to the left or right
            val earlierRecords = activityData.filter { it.timestamp < start }
            val laterRecords = activityData.filter { it.timestamp > end }

            // 999999 marks an empty side. As a frequency, it keeps that side from being picked
            // while the other side still has records.
            var highForwardFrequency = 999999
            var closestForwardTimestamp = 999999L
            val forwardGapTime = if (earlierRecords.isNotEmpty()) {
                closestForwardTimestamp = earlierRecords.maxByOrNull { it.timestamp }!!.timestamp
                highForwardFrequency =
                    earlierRecords.count { it.timestamp >= start - TimeUnit.HOURS.toMillis(1) }
                closestForwardTimestamp - start
            } else {
                999999L
            }

            var highBackwardFrequency = 999999
            var closestBackwardTimestamp = 999999L
            val backwardGapTime = if (laterRecords.isNotEmpty()) {
                closestBackwardTimestamp = laterRecords.minByOrNull { it.timestamp }!!.timestamp
                highBackwardFrequency =
                    laterRecords.count { it.timestamp <= end + TimeUnit.HOURS.toMillis(1) }
                closestBackwardTimestamp - end
            } else {
                999999L
            }

            if (backwardGapTime == 999999L && forwardGapTime == 999999L) {
                // No more data to merge. Break
                break
            }

            // Extend the block toward the side with fewer records within an hour of its edge.
            if (highBackwardFrequency < highForwardFrequency) {
                end = closestBackwardTimestamp
            } else {
                // Equal counts also land here, so ties extend the start backward.
                start = closestForwardTimestamp
            }
            duration = end - start
        }

        // Try to trim some data from start and end in case we managed to connect one or two records
        // with the main sleep segment

        // 2.5 hours
        var trimWindow = TimeUnit.MINUTES.toMillis(150)
        var trimmedDataForward = activityData.filter {
            it.timestamp in (start - trimWindow)..start
        }
        // Step the window back until it holds more than two records or reaches the earliest record
        var windowEnd = start
        // Steps the 150-minute window back until it holds more than two records or its earliest
        // record is the earliest overall. An empty window has a null minimum, which never matches,
        // so stepping continues past empty stretches.
        while (trimmedDataForward.size <= 2 && trimmedDataForward.minByOrNull { it.timestamp }?.timestamp != activityData.minByOrNull { it.timestamp }?.timestamp) {
            windowEnd -= trimWindow
            trimmedDataForward = activityData.filter {
                it.timestamp in (windowEnd - trimWindow)..windowEnd
            }
        }

        // The loop only stops on a non-empty window, so this record exists. From a start of 02:00,
        // if 23:30–02:00 holds two records and 21:00–23:30 holds five with the latest at 23:10,
        // start moves to 23:10.
        val trimmedForwardEnd = trimmedDataForward.maxByOrNull{ it.timestamp }!!.timestamp
        // Start only moves if the block would then span at most 11 hours up to the current end.
        if ((end - trimmedForwardEnd) <= TimeUnit.HOURS.toMillis(11)) {
            start = trimmedForwardEnd
        }

        trimWindow = TimeUnit.HOURS.toMillis(2)
        var trimmedDataBackward = activityData.filter {
            it.timestamp in (end)..(end + trimWindow)
        }
        
        // Same search forward in 2-hour windows. Here end itself advances, and the block ends at
        // the earliest record of the window found.
        while (trimmedDataBackward.size <= 2 && trimmedDataBackward.maxByOrNull { it.timestamp }?.timestamp != activityData.maxByOrNull { it.timestamp }?.timestamp) {
            end += trimWindow
            trimmedDataBackward = activityData.filter {
                it.timestamp in end..(end + trimWindow)
            }
        }

        val trimmedBackwardEnd = trimmedDataBackward.minByOrNull{ it.timestamp }!!.timestamp
        
        return SoftSleep(
            startDate = start,
            endDate = trimmedBackwardEnd,
            version = SS_ALGO_VERSION
        )
    }

    fun findSleepCenter(activityData: List<ActivityData>, tz: String?): Pair<SoftSleep, List<ActivityData>>? {
        // Only records with activity set take part in gap measurement.
        val dataWithTimeTilNext = activityData
            .sortedBy { it.timestamp }
            .filter { it.activity }
            // Calculate gap from each record to the next
            .zipWithNext { first, second ->
                first.nextTime = second.timestamp
                // This writes to the passed-in records themselves. The latest record, added back
                // after zipping, keeps whatever gap and nextTime it already had.
                first.gap = second.timestamp - first.timestamp
                first
            }
            .toMutableList()
            .apply {
                // zipWithNext drops the last record, so add the latest record back
                add(activityData.maxByOrNull { it.timestamp }!!)
            }.map { record ->
                val gapMidHour = record.gap?.let { calculateLocalGapMidHour(record.timestamp, it, tz) }
                // Shifted values run from -11 to 12, so the night filter -1..8 covers 11 pm to 8
                // am.
                gapMidHour?.let {
                    // Shift hours after noon back by 24 hours, so 11 pm becomes -1 and midnight stays 0.
                    val hourShift = if (it > 12) 24 else 0
                    record.copy(gapMidHour = it - hourShift)
                } ?: record
            }

        val dataWithGaps = dataWithTimeTilNext.filter { it.gap != null }

        // In order of priority: the largest gap of at least an hour whose middle falls between
        // 11 pm and 8 am, then the largest gap whose middle falls in that range, then the largest gap at all.
        val sleepBlockGap = dataWithGaps
            .filter { record ->
                record.gapMidHour != null && record.gapMidHour in -1..8 && record.gap!! >= TimeUnit.HOURS.toMillis(1)
            }
            .maxByOrNull { it.gap!! }?.gap
            ?: dataWithGaps.filter { record ->
                record.gapMidHour != null && record.gapMidHour in -1..8
            }.maxByOrNull { it.gap!! }?.gap
            ?: dataWithGaps.maxByOrNull { it.gap!! }?.gap

        // Every record whose gap has the chosen length is a candidate, wherever its midpoint
        // falls.
        val sleepBlocks = sleepBlockGap?.let { gapDuration ->
            dataWithTimeTilNext.filter { it.gap == gapDuration }
        }

        logger.d("Largest Gap: $sleepBlocks", tag = TAG)

        val largestSleep = when {
            (sleepBlocks?.size ?: 0) > 1 -> {
                // With several equal gaps, the middle one by time is used. For example, four
                // candidates give index 2.
                val index = sleepBlocks!!.size / 2
                sleepBlocks.sortedBy { it.timestamp }[index]
            }
            sleepBlocks?.size == 1 -> sleepBlocks.first()
            else -> {
                logger.e("Failed to find a gap of any size!", tag = TAG)
                return null
            }
        }

        if (largestSleep.nextTime == null) {
            logger.e("Next time on largest sleep is null", tag = TAG)
            return null
        }

        val gapStart = largestSleep.timestamp
        val gapEnd = largestSleep.nextTime!!
        val sleepBlock = SoftSleep(
            startDate = gapStart,
            endDate = gapEnd,
            version = SS_ALGO_VERSION
        )
        // Returns every record, including gap-less ones, so the join step can extend across all of
        // them.
        return sleepBlock to dataWithTimeTilNext
    }

    fun List<UserActivity>.screenToActivityData(): List<ActivityData> {
        return mapIndexed { i, it ->
            val activityValue = if (it.type.isScreenOnActivity()) 1.0 else 0.0
            when (i) {
                // The first and last entries are always kept as activity with value 1.0,
                // whatever their type. A one-element list yields one record.
                lastIndex, 0 -> ActivityData(
                    timestamp = it.date,
                    activity = true,
                    value = 1.0,
                    source = SourceType.Screen
                )

                else -> {
                    if (i > 0) {
                        val previousValue = if (this[i - 1].type.isScreenOnActivity()) 1.0 else 0.0
                        // Middle entries are kept only when their on/off state differs from the
                        // entry before them in list order, not by date. value is 1.0 when
                        // the screen turns on and 0.0 when it turns off.
                        when (activityValue - previousValue) {
                            0.0 -> null
                            else -> ActivityData(
                                timestamp = it.date,
                                activity = true,
                                value = activityValue,
                                source = SourceType.Screen
                            )
                        }
                    } else {
                        null
                    }
                }
            }
        }.filterNotNull()
    }

    companion object {
        const val SS_ALGO_VERSION = "0.1.0"
        const val TAG = "ScreenSleepAlgorithm"
    }
}
