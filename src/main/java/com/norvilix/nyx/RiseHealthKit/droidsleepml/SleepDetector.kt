package com.norvilix.nyx.RiseHealthKit.droidsleepml

import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepEvent
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep
import com.norvilix.nyx.utilities.RiseLogger
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject

class SleepDetector @Inject constructor(
    val logger: RiseLogger
) {
    companion object {
        const val DSML_ALGO_VERSION = "2.0.0"
        const val PROB_OUTPUT_DIMENSION = 1440 // minutes
        const val SLEEP_WAKE_THRESHOLD = 0.5f
        const val WASO_THRESHOLD = 0.5f
    }

    fun detectBreakpoint(
        preds: FloatArray,
        cutoff: Float = SLEEP_WAKE_THRESHOLD
    ): Int {
        // Apply the threshold to the predictions
        val y = preds.map { it >= cutoff }

        // Compute the run length encoding (RLE)
        val rle = calculateRLE(y)

        // Ensure that rle has non-null fields (empty lists are safer than nulls)
        val rl = rle.lengths ?: listOf()
        val sp = rle.startIndices ?: listOf()
        val value = rle.values ?: listOf()

        // Starting point of "zeros" (false values) and ending points
        val zeroStarts = sp.filterIndexed { idx, _ -> !value[idx] }.toIntArray()        // Starting points of "zeros" (false values)
        // Ends are exclusive: start plus run length. indexOf maps a start back to its run, since
        // run starts are distinct.
        val zeroEnds = zeroStarts.map { it + rl[sp.indexOf(it)] }.toIntArray()                 // Ending points of "zeros" (false values)

        // Starting point of "ones" (true values) and ending points
        val oneStarts = sp.filterIndexed { idx, _ -> value[idx] }.toIntArray()          // Starting points of "ones" (true values)
        val oneEnds = oneStarts.map { it + rl[sp.indexOf(it)] }.toIntArray()                   // Ending points of "ones" (true values)

        // Get run lengths of false (zeros)
        val filtZeros = rl.filterIndexed { idx, _ -> !value[idx] }                               // Filter run lengths of zeros (false values)
        // Check if we have valid data in filtZeros or zeroStarts
        if (zeroStarts.isEmpty() || filtZeros.isEmpty()) {
            return 0
        }

        // Find the longest run of zeros (false values)
        val maxRun = filtZeros.maxOrNull() ?: 0                                    // Max run length of zeros
        val longestZeroIndex = filtZeros.indexOf(maxRun)                                         // Index of the maximum run length
        if (longestZeroIndex in zeroStarts.indices) {
            val longestZeroStart = zeroStarts[longestZeroIndex]
            // With only one below-cutoff run, the breakpoint is its exclusive end.
            if (zeroStarts.size == 1) {
                return zeroEnds[0]
            }
            val onesIndices = oneEnds.filter { it > longestZeroStart }

            // Handle case when no run of ones ends after the longest zero run
            if (onesIndices.isEmpty()) {
                val longestZeroStartIndex = zeroStarts.indexOf(longestZeroStart)
                return if (longestZeroStartIndex in zeroEnds.indices) {
                    zeroEnds[longestZeroStartIndex]
                } else {
                    zeroEnds.firstOrNull() ?: 0
                }
            }

            val sliceMeans = mutableListOf<Double>()
            var foundHigh: Boolean? = null
            var breakpoint: Int? = null
            if (oneEnds.size > 1) {
                // Starts at 1, so the first true run is never picked as the breakpoint.
                for (i in 1 until oneEnds.size) {
                    val oneEnd = oneEnds[i]
                    if (oneEnd <= longestZeroStart) {
                        sliceMeans.add(-1.0)
                        continue
                    }
                    // Mean of the predictions from the start of the longest below-cutoff run up to
                    // the end of this true run.
                    val window = preds.sliceArray(longestZeroStart until oneEnd)
                    val sliceMean = window.average()
                    sliceMeans.add(sliceMean)
                    if (sliceMean < cutoff || oneEnds.size <= 2) {
                        foundHigh = true
                    }
                    // Only the first qualifying run is taken. An earlier window with a mean below
                    // the cutoff must come first, unless there are at most two true runs, which
                    // sets foundHigh on the first pass.
                    if (sliceMean >= cutoff && foundHigh != null && breakpoint == null) {
                        breakpoint = oneStarts[i]
                    }
                }
            }
            // If no run qualifies, fall back to the start of the last true run.
            return breakpoint ?: run {
                if (oneStarts.isNotEmpty()) {
                    oneStarts.last()
                } else {
                    zeroStarts.firstOrNull() ?: 0
                }
            }
        } else {
            return zeroStarts.firstOrNull() ?: 0
        }
    }

    fun findWasoEvents(
        predictions: List<Float>,
        offset: Int = 0,
        wasoCutoff: Float = WASO_THRESHOLD,
        wasoSeconds: Int = 4 * 60,
        secPerEpoch: Int = 60
    ): List<WasoEvent> {
        val y = predictions.map { it >= wasoCutoff }

        val rle  = calculateRLE(y)
        // Ensure that rle has non-null fields (empty lists are safer than nulls)
        val value = rle.values ?: listOf()
        val runLengths = rle.lengths ?: listOf()


        // Cumulative sum of run lengths
        val scan = mutableListOf(0)
        var current = 0
        runLengths.forEach { length ->
            current += length
            scan.add(current)
        }

        // Start index of each run: cumulative end minus its run length
        val runEnds = scan.drop(1)
        // For run lengths [3, 2, 5], scan is [0, 3, 5, 10] and the starts are [0, 3, 5].
        val runStarts = runEnds.zip(runLengths) { end, length -> end - length }

        // Create wasoStatuses
        val wasoStatuses = mutableListOf<WasoEvent>()
        for (i in value.indices) {
            // Adding offset turns positions in the slice into indices of the full array. The end
            // is exclusive.
            var waso: WasoEvent? = WasoEvent(
                runStarts[i] + offset,
                runStarts[i] + runLengths[i] + offset,
                value[i],
                runLengths[i]
            )

            // Keep only runs at or above the cutoff that span at least wasoSeconds / secPerEpoch
            // epochs. With the defaults, 240 / 60 = 4, so a 3-epoch run is dropped. This is
            // integer division.
            if (!waso!!.value || waso.runLength < (0 + (wasoSeconds / secPerEpoch))) {
                waso = null
            }

            waso?.let { wasoStatuses.add(it) }
        }

        return wasoStatuses
    }

    fun calculateSleep(data: List<FloatArray>): List<SleepEvent> {
        // Flatten data and apply smoothing
        var flatPredictions = data.flatMap { it.toList() }.toFloatArray()
        var filtPredictions = flatPredictions.centeredWindowedMean(5, 1)

        // The reversed search finds the breakpoint from the end, and size minus it turns it back
        // into a forward index. With size 1440 and a reversed result of 300, onset is 1140.
        val onset = filtPredictions.size - detectBreakpoint(filtPredictions.reversedArray())
        // The breakpoint is an exclusive end, so subtract 1 to get the last included index.
        val offset = detectBreakpoint(filtPredictions) - 1

        logger.d("Onset Index is: $onset")
        logger.d("Offset Index is: $offset")

        // If onset and offset are invalid (onset is after offset), return an empty list
        if (onset >= offset) {
            return emptyList()
        }

        // Compute WASO events within the sleep window
        val wasoEvents: List<WasoEvent> = findWasoEvents(filtPredictions.slice(onset..offset), onset)


        // Log the number of WASO events
        logger.d("Number of WASO Events: ${wasoEvents.size}")

        val sleepSegments = mutableListOf<SleepEvent>()

        if (wasoEvents.isNotEmpty()) {
            var start = onset

            // Iterate over WASO events and generate sleep segments
            wasoEvents.sortedBy { it.start }.forEach { event ->
                if (event.start > start && event.start < offset) {
                    // The event start is its first wake epoch, so the segment ends one epoch
                    // earlier, inclusive.
                    sleepSegments.add(SleepEvent(start, event.start - 1))
                    // The event end is exclusive, so it is already the first epoch after the wake
                    // run.
                    start = event.end
                }
            }

            // Add the final segment after the last WASO event
            if (start < offset) {
                sleepSegments.add(SleepEvent(start, offset))
            }
        } else {
            // If no WASO events, add the entire range as a single segment
            sleepSegments.add(SleepEvent(onset, offset))
        }

        // Return the generated sleep segments
        return sleepSegments.toList()
    }

    fun convertToSoftSleep(
        sleepSegments: List<SleepEvent>,
        sleepDate: String?,
        tz: String? = "UTC"
    ): List<SoftSleep> {
        // Index 0 maps to 15:00 of the previous day in tz. For example, minute 540 is midnight of
        // sleepDate. parse throws on a null or non-ISO date, and ZoneId.of throws on an unknown
        // zone.
        val startDate = LocalDate.parse(sleepDate)
            .minusDays(1)
            .atTime(15, 0) // 3 PM of the previous day
            .atZone(ZoneId.of(tz ?: "UTC"))
            .toInstant()

        val softSleepList = mutableListOf<SoftSleep>()

        // Convert and add soft sleep segments
        sleepSegments.forEach { segment ->
            val startMillis = startDate.toEpochMilli() + (segment.start*60*1000)
            val endMillis = startDate.toEpochMilli() + (segment.end*60*1000)
            val softSleep = SoftSleep(startDate = startMillis, endDate = endMillis, version = DSML_ALGO_VERSION)
            softSleepList.add(softSleep)
        }

        return softSleepList
    }
}
