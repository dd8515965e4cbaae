package com.norvilix.nyx.RiseHealthKit.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.norvilix.nyx.RiseHealthKit.SoftSleepManager
import com.norvilix.nyx.RiseHealthKit.SoftSleepQuery
import com.norvilix.nyx.RiseHealthKit.isRestrictedSleepCreationTime
import com.norvilix.nyx.utilities.RiseLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.time.ZonedDateTime
import kotlinx.coroutines.coroutineScope

/**
 * This worker will grab historical SoftSleeps and store them in local preferences for retrieval later.
 * Inputs: <code>days</code> - the number of days prior to today to retrieve SoftSleep data.
 * Result: The SoftSleeps for each of those days will be stored
 * in Shared Preferences as a JSON string, under the key "Nyx:BulkSleep"
 */
@HiltWorker
class SoftSleepBulkWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val logger: RiseLogger,
    private val softSleepManager: SoftSleepManager,
    private val sharedPreferences: SharedPreferences,
) : CoroutineWorker(context, parameters) {

    companion object {
        private val TAG = SoftSleepBulkWorker::class.java.name
        const val PARAM_DAYS = "days"
        const val SHARED_PREFS_KEY = "Nyx:BulkSleep"
        const val WORKER_ID = "RiseSoftSleepBulkWorker"
    }

    override suspend fun doWork(): Result = coroutineScope {

        // Exits before fetching, leaving any previously stored bulk JSON unchanged.
        if (isRestrictedSleepCreationTime()) {
            return@coroutineScope Result.success()
        }

        // Defaults to 1 when the input has no "days" entry.
        val days = inputData.getInt(PARAM_DAYS, 1)

        logger.i("Getting historical SoftSleeps for previous $days days", "SoftSleepManager")

        val softSleepQueryList: MutableList<SoftSleepQuery> = mutableListOf()
        // Every day offset is taken from this single instant, so the days stay aligned if the loop
        // crosses midnight.
        var startTime = ZonedDateTime.now()
        if (days >= 0) {
            // The range is inclusive, giving days + 1 queries. With days = 2 it queries today,
            // yesterday and two days ago. A negative value skips the loop and stores an empty
            // list.
            for (day in 0..days) {
                softSleepQueryList.add(
                    softSleepManager.getSoftSleep(
                        startTime.minusDays(day.toLong())
                    )
                )
            }
        }

        // Counts only healthConnectSleepSessions across all days and is used just for logging.
        val numSleeps = softSleepQueryList.map { it.healthConnectSleepSessions }.flatten().size

        logger.i("[HealthConnect] $numSleeps total sleeps")

        val sharedPreferencesEditor = sharedPreferences.edit()
        // Replaces any earlier value under this key.
        sharedPreferencesEditor.putString(SHARED_PREFS_KEY, Gson().toJson(softSleepQueryList))
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        sharedPreferencesEditor.apply()

        Result.success()
    }
}
