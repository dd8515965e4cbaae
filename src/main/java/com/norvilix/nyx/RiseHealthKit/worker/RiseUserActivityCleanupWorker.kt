/*
 * A background job that deletes stored records older than five days. It computes one cutoff, five
 * days before now in epoch milliseconds. It passes that cutoff to the clean methods for activity
 * transitions, battery statuses, user activity, sleep classifications and sleep segments, in that
 * order. These calls run synchronously inside doWork, and an exception from any of them stops the
 * calls after it. After the fifth call it returns success.
 */
package com.norvilix.nyx.RiseHealthKit.worker

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.hilt.work.HiltWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.norvilix.nyx.RiseHealthKit.domain.interactors.ActivityTransitionInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.BatteryStatusInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepClassificationInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepSegmentInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.UserActivityInteractor
import com.norvilix.nyx.utilities.RiseLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.time.ZonedDateTime

@HiltWorker
class RiseUserActivityCleanupWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val logger: RiseLogger,
    private val activityTransitionInteractor: ActivityTransitionInteractor,
    private val batteryStatusInteractor: BatteryStatusInteractor,
    private val userActivityInteractor: UserActivityInteractor,
    private val sleepClassificationInteractor: SleepClassificationInteractor,
    private val sleepSegmentInteractor: SleepSegmentInteractor
) : Worker(appContext, workerParams) {
    val TAG = "RisePeriodicWorkers.RiseUserActivityCleanupWorker"

    /**
     * ZonedDateTime belongs to java.time, which is only available from API 26 (Android O).
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun doWork(): Result {
        logger.i("Called", TAG)
        // toEpochSecond drops any fraction of a second, so the cutoff is a whole-second instant,
        // for example 1,700,000,000.
        val fiveDaysAgo: Long  = ZonedDateTime.now().minusDays(5).toEpochSecond()

        // The cleanup methods receive milliseconds, so 1,700,000,000 s becomes 1,700,000,000,000
        // ms. The value is a Long, so the multiplication has plenty of room.
        val fiveDaysAgoMs = fiveDaysAgo * 1000

        activityTransitionInteractor.cleanActivityTransitions(fiveDaysAgoMs)
        batteryStatusInteractor.cleanBatteryStatuses(fiveDaysAgoMs)
        userActivityInteractor.cleanUserActivity(fiveDaysAgoMs)
        sleepClassificationInteractor.cleanSleepClassifications(fiveDaysAgoMs)
        sleepSegmentInteractor.cleanSleepSegments(fiveDaysAgoMs)
        return Result.success()
    }
}
