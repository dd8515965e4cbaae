/*
 * Runs as a WorkManager job. When SubscriptionHelper reports an active RevenueCat trial, it sends
 * a qualified_trial_24hr analytics event. A stored country and age are read from SharedPreferences
 * and passed to TrialValueEstimator so the event can carry an estimated value. The job returns
 * success whether or not the event was sent.
 */
package com.norvilix.nyx.RiseHealthKit.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norvilix.nyx.utilities.RiseAnalytics
import com.norvilix.nyx.utilities.RiseLogger
import com.norvilix.nyx.utilities.SubscriptionHelper
import com.norvilix.nyx.utilities.TrialValueEstimator
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.coroutineScope

@HiltWorker
class QualifiedTrialWorker @AssistedInject constructor(@Assisted context: Context,
                                                       @Assisted parameters: WorkerParameters,
                                                       private val subscriptionHelper: SubscriptionHelper,
                                                       private val logger: RiseLogger,
                                                       private val sharedPreferences: SharedPreferences,
                                                       private val riseAnalytics: RiseAnalytics,
                                                       private val trialValueEstimator: TrialValueEstimator,
                                                       ): CoroutineWorker(context, parameters) {
    companion object {
        private val TAG: String = QualifiedTrialWorker::class.java.name
    }

    override suspend fun doWork(): Result = coroutineScope {
        logger.i("Qualified Trial Worker Fired")
        // With no active trial, nothing is tracked, yet the result is still success, so
        // WorkManager does not retry.
        if (subscriptionHelper.isActiveTrialInRevenueCat()) {
            val country = sharedPreferences.getString("Nyx:Country", null)
            val age = sharedPreferences.getString("Nyx:Age", null)
            // The estimate needs both keys; if Nyx:Country or Nyx:Age is missing, it stays null.
            val trialValueEstimate = if(country != null && age != null)trialValueEstimator.estimateTrialValue(country, age) else null
            // A null estimate is passed as a null properties map, not an empty one; otherwise the
            // map has the single key estimatedValue.
            riseAnalytics.track("qualified_trial_24hr", trialValueEstimate?.let { mapOf("estimatedValue" to it) })
        }

        return@coroutineScope Result.success()
    }
}
