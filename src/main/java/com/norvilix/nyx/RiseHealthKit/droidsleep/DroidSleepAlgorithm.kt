/*
 * Finds one main sleep period in phone sensor records and returns it as a SoftSleep, or null when
 * none qualifies. Sleep classifications, step records and screen-on events become ActivityData
 * points, where activity true marks a waking signal, and are merged into one timeline. findAllGaps
 * then fills long gaps with synthetic points, smooths the awake/asleep sequence into alternating
 * SleepSegments, and grows the largest sleep segment into a block in two merge steps. Finally it
 * trims the block's end with screen-on events. Several steps write onto shared objects:
 * fillActivityGaps sets gap, nextTime and gapMidHour on the input ActivityData, and
 * mergeAdjacentStep2 sets the ftPair counters on the segments.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleep

import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.ActivityData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepQueryData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepSegment
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SourceType
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep
import com.norvilix.nyx.utilities.RiseLogger
import java.time.Duration
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The class has no mutable fields, so the single shared instance keeps no per-query data;
 * per-query state lives on the ActivityData and SleepSegment objects it works on.
 */
@Singleton
class DroidSleepAlgorithm @Inject constructor(val logger: RiseLogger) {
    companion object {
        /**
         * Stamped into every SoftSleep this class builds, in identifyOnsetOffset and both merge
         * steps.
         */
        const val DS_ALGO_VERSION = "1.0.0"
        const val TAG = "DroidSleepAlgorithm"
    }

    /**
     * For a background query (isBackground true), the search is skipped and null returned when the
     * final 10 minutes of records show no activity; a null or false isBackground always runs
     * findAllGaps. Empty activity data ends as null either way.
     */
    fun findDroidSleep(data: SleepQueryData): SoftSleep? {
        val activityData = calculateActivity(data)

        return if (data.isBackground != true || !hasNoEndWakes(activityData)) {
            findAllGaps(activityData, data.tz)
        } else {
            null
        }
    }

    /**
     * Check that no activity states are present in the last 10 minutes
     */
    fun hasNoEndWakes(data: List<ActivityData>, threshold: Long = TimeUnit.MINUTES.toMillis(10)): Boolean {
        // The window is measured back from the newest record, not from the current time: with a
        // newest record at 07:00 and the default threshold, records from 06:50 to 07:00 are
        // checked. An empty list counts as having no end wakes.
        val maxTime = data.maxOfOrNull { it.timestamp } ?: return true
        val truncData = data.filter{ it.timestamp >= maxTime - threshold}
        val hasActivity = truncData.find { it.activity } != null

        return !hasActivity
    }

    /**
     * Only sleep classifications are required: without them the result is empty even if step or
     * screen records exist, which makes findAllGaps return null.
     */
    fun calculateActivity(data: SleepQueryData, classThreshold: Double = 0.4): List<ActivityData> {
        val sleepClass = data.androidSleepClassifications.sleepToActivityData(classThreshold)
        logger.d("${sleepClass.size} sleep classification records found", tag = TAG)
        if (sleepClass.isEmpty()) {
            logger.d("No sleep classification records found, so failing DroidSleep", tag = TAG)
            return emptyList()
        }
        val stepActivity = data.stepActivities.stepToActivityData()
        logger.d("${stepActivity.size} step records found", tag = TAG)
        val userActivity = data.userActivities.screenToActivityData()
        logger.d("${userActivity.size} screen activity records found", tag = TAG)

        // sortedBy is stable, so records with equal timestamps keep the order sleep, then step,
        // then screen.
        return listOf(sleepClass, stepActivity, userActivity).flatten().sortedBy { it.timestamp }
    }


    /**
     * Runs fill, smooth, join, trim and the length check in that order. Screen records are dropped
     * in fillActivityGaps, so they shape the result only through identifyOnsetOffset, which is
     * given the original activityData.
     */
    private fun findAllGaps(activityData: List<ActivityData>,
                            tz: String?,
                            mergeSingles: Boolean = true,
                            checkHours: Int = 3,
    ): SoftSleep? {
        if (activityData.isEmpty()) {
            logger.d("No activity data provided", tag = TAG)
            return null
        }
        // fill gaps
        val fillActivityData = fillActivityGaps(activityData, checkHours, tz)
        // fillActivityGaps returns every non-screen input record plus the synthetic ones, so this
        // difference is the number of records added.
        val addedGap = fillActivityData.size - activityData.filter { d -> d.source != SourceType.Screen }.size
        logger.d("Filled activity data with $addedGap records", tag = TAG)

        // smooth
        val sleepData = smoothAlternatingSpans(fillActivityData, mergeSingles)
        if (sleepData == null) {
            return null
        }
        logger.d("Smoothed sleep data by joining ${fillActivityData.size} activity data records to get ${sleepData.size} sleep records", tag = TAG)

        // join
        val sleepBlock = joinAdjacentSegments(sleepData, tz)
        if (sleepBlock == null) {
            return null
        }
        val sleepStart = Date(sleepBlock.startDate)
        val sleepEnd = Date(sleepBlock.endDate)
        logger.d("Joined adjacent sleep segments. Sleep start: $sleepStart end: $sleepEnd", tag = TAG)

        // onset offset
        val adjustedSleepBlock =  identifyOnsetOffset(activityData, sleepBlock)

        // If summation < 2 hrs, reject sleep
        return if (adjustedSleepBlock.duration() < 120) {
            logger.d("Sleep duration less than 2 hours so rejecting: ${adjustedSleepBlock.duration()}", tag = TAG)
            null
        } else {
            adjustedSleepBlock
        }
    }


    fun identifyOnsetOffset(activityData: List<ActivityData>, sleepBlock: SoftSleep) : SoftSleep {
        var startTime = sleepBlock.startDate
        var endTime = sleepBlock.endDate

        // Screen-on records in the 15 minutes up to the end move the end to the earliest of them;
        // later ones are left out, so the end is only ever trimmed. Example: an end of 07:00 with
        // screen on at 06:50 and 07:10 gives 06:50. The start never changes.
        val screenActive = activityData
            .filter{d -> d.source == SourceType.Screen && d.activity }
            .filter {d -> d.timestamp >= endTime - TimeUnit.MINUTES.toMillis(15) && d.timestamp <= endTime }
        if (screenActive.isNotEmpty()) {
            val minStart = screenActive.minByOrNull { it.timestamp }!!
            // The !! holds because screenActive is non-empty here; the logged value is how far the
            // end moves back, 600 seconds in the 06:50 example.
            val timeSeconds = TimeUnit.MILLISECONDS.toSeconds(endTime - minStart.timestamp)
            logger.d("Adjusting endTime by $timeSeconds seconds", tag = TAG)
            endTime = screenActive.minByOrNull { it.timestamp }!!.timestamp
        }

        return SoftSleep(startTime, endTime, DS_ALGO_VERSION)
    }


    /**
     * Step 2 receives the full segment list rather than only the block, since it inspects segments
     * on both sides of it.
     */
    fun joinAdjacentSegments(sleepSegments: List<SleepSegment>, tz: String?): SoftSleep? {
        val sleepBlock = mergeAdjacentStep1(sleepSegments, tz)
        return if (sleepBlock == null) {
            null
        } else {
            mergeAdjacentStep2(sleepSegments, sleepBlock, tz)
        }
    }


    /**
     * Starts from the sleep (state false) segment with the most records. While the block is under
     * 4 hours, it widens to the nearest earlier sleep segment start and the nearest later sleep
     * segment end. Earlier segments whose start hour in tz is 12 to 19 are never used. Example:
     * core 01:00–03:00, a sleep segment starting 23:30 and one ending 04:00 give 23:30–04:00, 4.5
     * hours, ending the loop. With no sleep segment, largestSleepSegment throws and null is
     * returned.
     */
    fun mergeAdjacentStep1(sleepSegments: List<SleepSegment>, tz: String?): SoftSleep? {
        try {
            val largestSegment = sleepSegments.largestSleepSegment()
            var startTime = largestSegment.startTime
            var endTime = largestSegment.endTime

            // calculate duration
            var duration = largestSegment.elapsedTime

            while (duration < TimeUnit.HOURS.toMillis(4)) {
                val startSegments = sleepSegments
                    .filter { s ->
                        s.startTime < startTime && !s.state
                    }.filter { s ->
                        val hour = s.startTime.hourInTimeZone(tz)
                        val isDaytimeHour = hour in 12..19
                        !isDaytimeHour
                    }

                val endSegments = sleepSegments.filter { s ->
                    s.endTime > endTime && !s.state
                }

                // Each pass moves at least one edge strictly outward, so the loop ends; with no
                // candidates on either side it stops even below 4 hours.
                if (startSegments.isNotEmpty() || endSegments.isNotEmpty()){

                    if (startSegments.isNotEmpty()) {
                        startTime = startSegments.maxByOrNull { s -> s.startTime }?.startTime ?: startTime
                    }

                    if (endSegments.isNotEmpty()) {
                        endTime = endSegments.minByOrNull { s -> s.endTime }?.endTime ?: endTime
                    }

                    duration = endTime - startTime
                    logger.d("Merging adjacent sleepblocks to increase duration to ${TimeUnit.MILLISECONDS.toMinutes(duration)} minutes", tag = TAG)
                } else {
                    break
                }
            }

            return SoftSleep(startTime, endTime, DS_ALGO_VERSION)
        } catch (e: Exception) {
            return null
        }
    }


    /**
     * ftPair rises at each sleep segment, so a sleep segment shares its number with the wake after
     * it; ftPairFwd rises at each wake segment, so a wake shares its number with the sleep after
     * it. Segments before the first sleep or first wake get 0. Lists of 3 or fewer segments return
     * the block unchanged.
     */
    fun mergeAdjacentStep2(sleepSegments: List<SleepSegment>, sleepBlock: SoftSleep, tz: String?) : SoftSleep {
        var startTime = sleepBlock.startDate
        var endTime = sleepBlock.endDate

        var ftPair = 0
        var ftPairFwd = 0

        for(s in sleepSegments) {
            if(s.state) {
                ftPairFwd += 1
            } else {
                ftPair += 1
            }
            s.ftPair = ftPair
            s.ftPairFwd = ftPairFwd
        }

        if (sleepSegments.size > 3) {
            // Merge backward
            var ftPair = sleepSegments.filter { s -> s.startTime < startTime }.maxByOrNull { s -> s.ftPair!! }?.ftPair

            // Starts at the highest-numbered pair beginning before the block and steps down to 1.
            // A pair is absorbed, moving the start to its sleep start, when its wake lasts at most
            // 15 minutes and calculateLocalGapMidHour, for the span from that sleep start to the
            // block end, gives an hour below 12. Example: a 10-minute wake is absorbed if that
            // hour is 2, not if it is 14. The first failing pair, or one lacking a wake or sleep
            // segment, ends the walk.
            while (ftPair != null && ftPair > 0) {
                val s = sleepSegments.filter { s -> s.ftPair == ftPair }
                val wakeTime = s.find{s -> s.state}?.elapsedTime
                val sleepTime = s.find{s->!s.state}?.startTime

                if (wakeTime != null && sleepTime != null) {
                    val totalDur = endTime - sleepTime
                    val hour = calculateLocalGapMidHour(sleepTime,totalDur, tz)

                    if (wakeTime <= TimeUnit.MINUTES.toMillis(15) && hour < 12){
                        startTime = sleepTime
                        ftPair -= 1
                        logger.d("Merging back to ${Date(startTime)}", tag = TAG)
                    } else {
                        ftPair = 0
                    }
                } else {
                    break
                }
            }

            // Merge forward
            var ftPairFwd = sleepSegments.filter { s -> s.endTime > endTime }.minByOrNull { s -> s.ftPairFwd!! }?.ftPairFwd

            // Starts at the lowest-numbered wake/sleep pair ending after the block and steps up,
            // running only while the counter is below the highest ftPairFwd in the list, so the
            // pair with that highest number is not visited.
            while (ftPairFwd != null && ftPairFwd < sleepSegments.maxByOrNull { s -> s.ftPairFwd!! }?.ftPairFwd ?: 0) {

                val s = sleepSegments.filter { s -> s.ftPairFwd == ftPairFwd }
                // If a single record, we're done!
                if (s.size == 1) {
                    break
                }

                val sleepDur = s.firstOrNull { x -> !x.state }?.elapsedTime
                val wakeDur = s.firstOrNull { x -> x.state }?.elapsedTime
                val finalEnd = s.firstOrNull { x -> !x.state }?.endTime

                if (sleepDur != null && wakeDur != null && finalEnd != null) {
                    // Wake duration limits
                    val wakeDurLimit1 = TimeUnit.MINUTES.toMillis(15)
                    val wakeDurLimit2 = TimeUnit.MINUTES.toMillis(60)
                    val sleepDurLimit = TimeUnit.MINUTES.toMillis(30)

                    // Examples: a 10-minute wake is always bridged; a 20-minute wake before 2
                    // hours of sleep is bridged, moving the end to that sleep's end; a 20-minute
                    // wake before 20 minutes of sleep, or any 70-minute wake, sets the counter to
                    // the maximum, which ends the loop.
                    if (wakeDur > wakeDurLimit1 &&
                            (wakeDur > wakeDurLimit2 || sleepDur < sleepDurLimit)) {
                        ftPairFwd = sleepSegments.maxByOrNull { x -> x.ftPairFwd!! }?.ftPairFwd ?: 0
                    } else {
                        endTime = finalEnd
                        ftPairFwd += 1
                        logger.d("Merging forward to ${Date(endTime)}", tag = TAG)
                    }
                } else {
                    break
                }
            }
        }

        return SoftSleep(startTime, endTime, DS_ALGO_VERSION)
    }


    /**
     * Stretches of at least checkHours with no sleep or step record get synthetic AddedGap points
     * every 10 minutes. These are marked asleep when the gap's local mid hour is at most 8 or is
     * 23, and active otherwise. Screen records are dropped and not returned.
     */
    fun fillActivityGaps(activityData: List<ActivityData>, checkHours: Int, tz: String?): List<ActivityData> {
        // Filter out screen data
        val filterActivityData = activityData.filter{ it.source != SourceType.Screen }.sortedBy { it.timestamp }

        // Get all gap lengths
        val activityGaps = (filterActivityData.zipWithNext { a, b ->
            a.nextTime = b.timestamp
            a.gap = b.timestamp - a.timestamp
            a
        }).toMutableList()
        // The newest non-screen record has no successor, so it is added without a gap or nextTime
        // being set above.
        val lastData = activityData.filter { it.source != SourceType.Screen }.maxByOrNull { it.timestamp }
        if (lastData != null) {
            activityGaps.add(lastData) // add latest record, as there's no next one to get the gap from
        }

        // check gaps >= limit hour
        val longGaps = activityGaps.filter { (it.gap ?: 0L) >= TimeUnit.HOURS.toMillis(checkHours.toLong()) }

        // Get hour
        longGaps.forEach { i ->
            i.gapMidHour = if(i.gap != null) {calculateLocalGapMidHour(i.timestamp, i.gap!!, tz)} else {null}
        }

        // For each gap, add dummy data
        var freq: Long
        val gaps : List<List<ActivityData>>

        if(longGaps.isNotEmpty()){
            logger.d("${longGaps.size} gap(s) to fill", tag = TAG)
        }

        // With a positive checkHours, only records given a gap above reach here, which nextTime!!
        // and gapMidHour!! rely on. Example: a gap from 22:00 to 02:00 with mid hour 0 yields 23
        // sleep points, 22:10 through 01:50, leaving both real endpoints undoubled.
        gaps = longGaps.map {
            freq = Duration.ofMinutes(10).toMillis()
            val range = generateDateRange(it.timestamp, it.nextTime!!, freq)

            val hour = it.gapMidHour!!
            val isNight = ((hour <= 8) || (hour == 23))

            range.map { d ->
                val newStatus = !isNight
                ActivityData(d, it.nextTime, newStatus, if (newStatus == false) {0.0} else {1.0},
                    SourceType.AddedGap, freq)
            }
        }

        // add returned new data values
        val returnTS = activityGaps
        // returnTS is the same mutable list as activityGaps, so the synthetic points are appended
        // to it and then sorted together.
        gaps.forEach{ g ->
            g.forEach{ r ->
                returnTS.add(r)
            }
        }

        // sort and return
        if (returnTS.size > 1) {
            returnTS.sortBy { it.timestamp }
        }

        return returnTS.toList()

    }


    // This method transforms the step of returning a smoothed sleep/wake variable into smaller substeps.
    // First, we use a run length encoding routine (calculateRLE) to compress sequences of the same value into
    // activity segments with a length tracking the number of records.
    // Second, consecutive short segments with less than 3 records are merged into a single segment.
    // Third, we take isolated segments with 1 record to attempt to change their state.
    // Fourth, we can group adjacent segments.
    // Fifth, adjacent groups are re-aggregated, ultimately calculating the start and end time for each "block" of sleep
    fun smoothAlternatingSpans(activityData: List<ActivityData>, mergeSingles: Boolean): List<SleepSegment>? {
        // calculateRLE sees only the activity flags; its start indices point back into
        // activityData to recover timestamps.
        val  rle = calculateRLE(activityData.map {it.activity})


        // if rle fails, return null
        if (rle.lengths == null || rle.startIndices == null || rle.values == null) {
            return null
        }

        val groupLength = rle.lengths.size

        val sleepSegments: MutableList<SleepSegment> = mutableListOf()
        var iter = 0
        while (iter < groupLength) {
            val startTimestamp = activityData[rle.startIndices[iter]].timestamp
            // Each run ends at the next run's first timestamp, so segments touch and their
            // elapsedTime values add up to the whole span; only the last run ends at its own last
            // record. Example: flags T,T,F,F at 0,10,20,30 minutes give T over 0–20 and F over
            // 20–30. The end index is exclusive.
            val endTimestamp = (if (iter == groupLength - 1) {
                activityData[(rle.startIndices[iter] + rle.lengths[iter] - 1)]
            } else {
                activityData[rle.startIndices[iter] + rle.lengths[iter]]
            }).timestamp
            sleepSegments.add(
                SleepSegment(
                    iter,
                    rle.values[iter],
                    rle.startIndices[iter],
                    rle.startIndices[iter] + rle.lengths[iter],
                    startTimestamp,
                    endTimestamp,
                    rle.lengths[iter],
                    endTimestamp - startTimestamp
                )

            )
            iter += 1
        }

        var sleepSegmentsMerge: MutableList<SleepSegment> = mutableListOf()
        val groupShort: MutableList<SleepSegment> = mutableListOf()

        // for each segment
        for (s in sleepSegments) {

            // Runs of 1 or 2 records are collected until a run longer than 2 follows, or the runs
            // end. They are then added as one segment that keeps the first short run's state,
            // index and start time, with rl and elapsedTime summed.
            if (s.rl > 2) {

                // Example: runs 5 F, 2 T, 1 F, 2 T, 6 F become 5 F, 5 T, 6 F, the three short runs
                // merging under the first one's state T. Copies are stored, so sleepSegments
                // itself is not changed here.
                if (groupShort.isNotEmpty()) {
                    // add to sleepSegmentsMerge a row with the fields below calculated from groupShort
                    sleepSegmentsMerge.add(
                        groupShort.first().copy(
                            end = groupShort.last().end,
                            rl = groupShort.sumOf { it.rl },
                            endTime = groupShort.last().endTime,
                            elapsedTime = groupShort.sumOf { it.elapsedTime })
                    )
                }
                sleepSegmentsMerge.add(s.copy())
                groupShort.clear()
            } else {
                groupShort.add(s.copy())
            }

        }
        if (groupShort.isNotEmpty()) {
            sleepSegmentsMerge.add(
                groupShort.first().copy(
                    end = groupShort.last().end,
                    rl = groupShort.sumOf { it.rl },
                    endTime = groupShort.last().endTime,
                    elapsedTime = groupShort.sumOf { it.elapsedTime })
            )
        }

        // With mergeSingles false the unmerged run list is used, the logged count below is then 0,
        // and the flips below act on those segments directly.
        if (!mergeSingles) {
            sleepSegmentsMerge = sleepSegments
        }

        logger.d("Merged ${sleepSegments.size - sleepSegmentsMerge.size} single groups", tag = TAG)

        // loop through the sleepSegmentsMerge and check the rl of the row and of the rows +/- 1.
        // If the middle row has rl == 1 and both neighbours have rl >= 3, flip its state
        for (s in 1 until sleepSegmentsMerge.size -1){
            // Example: 5 F, 1 T, 4 F flips the middle to F, and the grouping below joins all three
            // into one F segment with rl 10. Lists of fewer than 3 segments skip this loop.
            if ((sleepSegmentsMerge[s].rl == 1) && (sleepSegmentsMerge[s - 1].rl >= 3) && (sleepSegmentsMerge[s + 1].rl >= 3)) {
                logger.d("Reversing state of segment $s", tag = TAG)
                sleepSegmentsMerge[s].state = !sleepSegmentsMerge[s].state

            }
        }

        // Each change of state starts a new group number, so a group is a maximal stretch of
        // same-state segments and the grouped output alternates in state.
        var count = 0
        sleepSegmentsMerge.forEachIndexed { index, element ->
            if (index != 0) {
                if (element.state != sleepSegmentsMerge[index-1].state) {
                    count += 1
                }
            } else {
                count +=1
            }
            element.group = count
        }

        val grouped = sleepSegmentsMerge.groupBy{ Pair(it.group, it.state) }

        // Each group collapses into one segment from its earliest start to its latest end, with rl
        // and elapsedTime summed; group and the ftPair counters are not passed on.
        return grouped.map{
            SleepSegment(
                index = it.value.minOf { s -> s.index },
                state = it.key.second,
                start = it.value.minOf { s -> s.start },
                end = it.value.maxOf { s -> s.end },
                startTime = it.value.minOf { s -> s.startTime },
                endTime = it.value.maxOf { s -> s.endTime },
                rl = it.value.sumOf { s -> s.rl },
                elapsedTime = it.value.sumOf { s -> s.elapsedTime})
        }.sortedBy { it.startTime }


    }


    /**
     * Returns the points strictly between start and end at freqMillis steps: start 0, end 30
     * minutes and freq 10 minutes give 10 and 20 minutes. End within one step of start yields an
     * empty list; freqMillis must be positive for the loop to end.
     */
    fun generateDateRange(start: Long, end: Long, freqMillis: Long): List<Long> {
        val dateList = mutableListOf<Long>()
        var currentDate = start
        while (currentDate + freqMillis < end) {
            currentDate += freqMillis
            dateList.add(currentDate)
        }
        return dateList
    }
}

/**
 * Events failing isScreenOnActivity are dropped rather than kept as inactive, so every returned
 * record has activity true.
 */
fun List<UserActivity>.screenToActivityData(): List<ActivityData> {
    return map { activity ->
        val isScreenOnActivity = activity.type.isScreenOnActivity()
        ActivityData(
            timestamp = activity.date,
            activity = isScreenOnActivity,
            value = if (isScreenOnActivity) 1.0 else 0.0,
            source = SourceType.Screen
        )
    }.filter { it.activity }
}

/**
 * A sleep probability at or below classThreshold marks the point active: with 0.4, a probability
 * of 0.3 is active and 0.5 is not. The probability itself is kept as value.
 */
fun List<SleepClassification>.sleepToActivityData(
    classThreshold: Double
): List<ActivityData> {
    return map { classification ->
        val sleepProbability = SleepProbabilities.calc(classification.light, classification.motion)
        ActivityData(
            timestamp = classification.timestamp,
            activity = sleepProbability <= classThreshold,
            value = sleepProbability,
            source = SourceType.Sleep
        )
    }
}

/**
 * Case-insensitive: a type ending in "true", or containing "App Resumed" anywhere, counts as
 * screen on.
 */
fun String.isScreenOnActivity(): Boolean {
    return endsWith("true", ignoreCase = true) ||
            contains("App Resumed", ignoreCase = true)
}

/**
 * Ranks sleep segments by record count, which can differ from the longest by time when records are
 * unevenly spaced; error throws IllegalStateException when there is no sleep segment, which
 * mergeAdjacentStep1 catches.
 */
fun List<SleepSegment>.largestSleepSegment(): SleepSegment {
    return this
        .filter { !it.state }
        .maxByOrNull { it.rl } ?: error("No sleep segments found.")
}
