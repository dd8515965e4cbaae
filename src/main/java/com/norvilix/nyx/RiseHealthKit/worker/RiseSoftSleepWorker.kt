/*
 * A background WorkManager job that refreshes soft sleep data. It stops early when ShouldDebounce
 * reports a recent "getSoftSleep" call. Otherwise it reads the person id and JWT token from shared
 * preferences, checks Google Fit permissions, then asks SoftSleepManager for soft sleep and only
 * logs what comes back. The debounce exit, the missing-permission exit and the normal end all
 * return success.
 */
package com.norvilix.nyx.RiseHealthKit.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norvilix.nyx.RiseHealthKit.GoogleFitService
import com.norvilix.nyx.RiseHealthKit.ShouldDebounce
import com.norvilix.nyx.RiseHealthKit.SoftSleepManager
import com.norvilix.nyx.RiseHealthKit.SoftSleepQuery
import com.norvilix.nyx.utilities.RiseLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.coroutineScope

@HiltWorker
class RiseSoftSleepWorker  @AssistedInject constructor(
    @Assisted appContext: Context, @Assisted workerParams: WorkerParameters,
    private val logger: RiseLogger,
    private val softSleepManager: SoftSleepManager,
    private val googleFitService: GoogleFitService
) :
    CoroutineWorker(appContext, workerParams) {
    val TAG = "RisePeriodicWorkers.RiseSoftSleepWorker"

    override suspend fun doWork(): Result = coroutineScope {
        logger.i("Called", TAG)

        // Bail if we've been called too recently.
        if(ShouldDebounce(applicationContext, "getSoftSleep", 10)) {
            logger.i("Debouncing call to getSoftSleep", TAG)
            return@coroutineScope Result.success()
        }

        // Either value is null when its key is absent, and it is still passed unchanged to
        // getSoftSleep.
        val sharedPref = applicationContext.getSharedPreferences("react-native", Context.MODE_PRIVATE)
        val personId = sharedPref.getString("Nyx:PersonId", null)
        val jwtToken = sharedPref.getString("Nyx:JWTToken", null)

        // The service is given this worker's application context before hasPermissions is called.
        googleFitService.context = applicationContext
        // Missing permissions end the run as success rather than failure, so WorkManager does not
        // retry it.
        if(!googleFitService.hasPermissions()) {
            return@coroutineScope Result.success()
        }
        val softSleepQuery:  SoftSleepQuery? = softSleepManager.getSoftSleep(personId, jwtToken, true)
        logger.i("Found " + softSleepQuery, TAG)
        // Indicate whether the work finished successfully with the Result
        Result.success()
    }
}
