/*
 * Turns one SleepQueryData into at most one SoftSleep. Step and user activities are each converted
 * to MotionActivity lists, merged, and handed to MultipleInactivitiesGapStrategy, whose best
 * interval becomes the result. Background queries and empty merged data give null, and each stage
 * logs its counts under TAG.
 */
package com.norvilix.nyx.RiseHealthKit.legacysoftsleep

import com.norvilix.nyx.RiseHealthKit.MotionActivity
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepQueryData
import com.norvilix.nyx.utilities.RiseLogger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * A single shared instance is injected; beyond the logger it keeps no state between calls.
 */
@Singleton
class SoftSleepAlgorithm @Inject constructor(val logger: RiseLogger) {
    companion object {
        const val TAG = "SoftSleepAlgorithm"
    }

    fun findSoftSleep(data: SleepQueryData): SoftSleep? {
        // Only a value equal to true returns early; anything else proceeds.
        if (data.isBackground == true){
            return null
        }
        val stepActivities = data.stepActivities
        val userActivities = data.userActivities
        logger.d("Finding softsleep with ${stepActivities.size} step activites and ${userActivities.size} user activities", tag = TAG)

        val motionActivitiesWithStep = MotionActivity.createWithStepActivities(stepActivities)
        logger.d("Converted ${stepActivities.size} step activites into ${motionActivitiesWithStep.size} motion activites", tag = TAG)

        val motionActivitiesWithUser = MotionActivity.createWithUserActivities(userActivities)
        logger.d("Converted ${userActivities.size} user activites into ${motionActivitiesWithUser.size} motion activites", tag = TAG)

        val combined = MotionActivity.merge(motionActivitiesWithStep, motionActivitiesWithUser)

        return if (combined.size > 0) {
            logger.d("Using MultipleInactivitiesGapStrategy to find best InactivityInterval from ${combined.size} motion activities", tag = TAG)
            // A new strategy is built for each call with 60 and the shared logger; a null guess
            // gives a null result.
            val strategy = MultipleInactivitiesGapStrategy(60, logger)
            val interval = strategy.findBestGapGuess(combined)
            logger.d("Found $interval", tag = TAG)
            interval?.toSoftSleep()
        } else null
    }
}
