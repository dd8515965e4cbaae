/*
 * Checks about once a minute whether the screen is interactive and records each reading through
 * UserActivityInteractor. The worker is long-lived and Hilt-injected. On each pass it either only
 * logs, when ShouldDebounce returns true, or reads PowerManager and stores the result. It then
 * sleeps and repeats until the work is cancelled.
 */
package com.norvilix.nyx.RiseHealthKit.worker

import android.content.Context
import android.os.PowerManager
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norvilix.nyx.RiseHealthKit.ShouldDebounce
import com.norvilix.nyx.RiseHealthKit.domain.interactors.UserActivityInteractor
import com.norvilix.nyx.utilities.RiseLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@HiltWorker
class UserActivityWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val logger: RiseLogger,
    private val userActivityInteractor: UserActivityInteractor
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = coroutineScope {
        // Cancelling the worker usually surfaces as a CancellationException thrown from delay. The
        // success result is therefore returned only when this check finds the scope inactive.
        while (isActive) {
            if (ShouldDebounce(applicationContext, "RiseUserActivityWorker", 10L)) {
                logger.d("Debouncing", tag = TAG)
            } else {
                val powerManager =
                    applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isScreenOn = powerManager.isInteractive

                logger.d("isScreenOn is $isScreenOn", tag = TAG)
                // Stores either isScreenOn_true or isScreenOn_false.
                userActivityInteractor.addUserActivity("isScreenOn_$isScreenOn")
            }

            // The wait comes after the work, so one cycle takes a minute plus the time spent on
            // the check.
            delay(DELAY_1_MINUTE)
        }
        Result.success()
    }

    companion object {
        private val TAG = UserActivityWorker::class.java.name
        private const val DELAY_1_MINUTE = 60000L
    }

}
