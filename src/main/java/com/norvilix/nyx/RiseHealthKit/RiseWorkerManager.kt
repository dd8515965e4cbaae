/*
 * Schedules the app's background work through WorkManager: four periodic workers and two one-time
 * workers at app start, and a delayed trial worker on request. Every request is unique work under
 * a fixed name with the KEEP policy, so the name, not the request, decides whether anything new is
 * enqueued. Renaming a constant leaves the work under the old name in place beside the new one.
 */
package com.norvilix.nyx.RiseHealthKit

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.norvilix.nyx.RiseHealthKit.worker.ActivityTransitionWorker
import com.norvilix.nyx.RiseHealthKit.worker.QualifiedTrialWorker
import com.norvilix.nyx.RiseHealthKit.worker.RiseSleepApiWorker
import com.norvilix.nyx.RiseHealthKit.worker.RiseSoftSleepWorker
import com.norvilix.nyx.RiseHealthKit.worker.RiseUserActivityCleanupWorker
import com.norvilix.nyx.RiseHealthKit.worker.SoftSleepBulkWorker
import com.norvilix.nyx.RiseHealthKit.worker.UserActivityWorker
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Enqueues the app's background work as unique work, so repeated calls never stack copies.
 */
@Singleton
class RiseWorkerManager @Inject constructor() {

    /**
     * Called at app start. Periodic work that is already enqueued keeps its schedule; the
     * one-time workers start again only when their previous run has finished.
     */
    fun startWorkers(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // Only the hourly soft-sleep worker gets this constraint; the others run without needing a
        // network.
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // With KEEP, changing an interval here has no effect on devices where the work is already
        // enqueued; the old schedule stays until that work is cancelled.
        workManager.enqueueUniquePeriodicWork(
            SLEEP_API_WORKER, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RiseSleepApiWorker>(6, TimeUnit.HOURS).build()
        )
        workManager.enqueueUniquePeriodicWork(
            ACTIVITY_TRANSITION_WORKER, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ActivityTransitionWorker>(6, TimeUnit.HOURS).build()
        )
        workManager.enqueueUniquePeriodicWork(
            SOFT_SLEEP_WORKER, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RiseSoftSleepWorker>(1, TimeUnit.HOURS).setConstraints(network).build()
        )
        workManager.enqueueUniquePeriodicWork(
            CLEANUP_WORKER, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RiseUserActivityCleanupWorker>(1, TimeUnit.DAYS).build()
        )
        // It loops until WorkManager stops it, so it is only started when not already running.
        workManager.enqueueUniqueWork(
            USER_ACTIVITY_WORKER, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<UserActivityWorker>().build()
        )
        // Its unique name and input key come from SoftSleepBulkWorker itself, and the input asks
        // for SoftSleepManager.DB_BACKFILL_MAX_DAYS days.
        workManager.enqueueUniqueWork(
            SoftSleepBulkWorker.WORKER_ID, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SoftSleepBulkWorker>()
                .setInputData(workDataOf(SoftSleepBulkWorker.PARAM_DAYS to SoftSleepManager.DB_BACKFILL_MAX_DAYS))
                .build()
        )
    }

    /**
     * A pending trial worker keeps its original delay when this is called again.
     */
    fun startQualifiedTrialWorker(context: Context, delay: Duration) {
        // KEEP only holds while the earlier request is unfinished. Once it has succeeded, failed
        // or been cancelled, a new call enqueues a fresh worker with the new delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
            QUALIFIED_TRIAL_WORKER, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<QualifiedTrialWorker>().setInitialDelay(delay).build()
        )
    }

    /**
     * These strings identify the unique work in WorkManager, so changing one makes WorkManager
     * treat it as different work.
     */
    companion object {
        const val SLEEP_API_WORKER = "RiseSleepApiWorker"
        const val ACTIVITY_TRANSITION_WORKER = "ActivityTransitionWorker"
        const val SOFT_SLEEP_WORKER = "RiseSoftSleepWorker"
        const val CLEANUP_WORKER = "RiseUserActivityCleanupWorker"
        const val USER_ACTIVITY_WORKER = "RiseUserActivityWorker"
        const val QUALIFIED_TRIAL_WORKER = "QualifiedTrialWorker"
    }
}
