package com.norvilix.nyx.RiseHealthKit.legacysoftsleep

import com.norvilix.nyx.RiseHealthKit.MotionActivity
import com.norvilix.nyx.utilities.RiseLogger

/**
 * Groups the activities into segments, takes every gap of an hour or more between segments as an
 * inactivity, joins inactivities at most 10 minutes apart, keeps those over two hours and returns
 * the one with the lowest score, or null when none is left.
 */
class MultipleInactivitiesGapStrategy(private val segmentThresholdSeconds: Int, private val logger: RiseLogger) {
    companion object {
        const val TAG = "MultipleInactivitiesGapStrategy"
        const val INACTIVITY_THRESHOLD_SECONDS = 60 * 60
        const val MERGE_THRESHOLD_SECONDS = 10 * 60
        const val MIN_DURATION_SECONDS = 2 * 60 * 60
    }

    fun findBestGapGuess(motionActivities: List<MotionActivity>): InactivityInterval? {
        val segments = MotionActivitySegment.create(motionActivities, segmentThresholdSeconds)
        val inactivities = InactivityInterval.create(segments, INACTIVITY_THRESHOLD_SECONDS)
        val merged = InactivityInterval.merge(inactivities, MERGE_THRESHOLD_SECONDS)
        val candidates = InactivityInterval.filter(merged, MIN_DURATION_SECONDS)
        logger.d("${segments.size} segments, ${inactivities.size} inactivities, ${candidates.size} candidates", tag = TAG)
        return candidates.minByOrNull { it.score() }
    }
}
