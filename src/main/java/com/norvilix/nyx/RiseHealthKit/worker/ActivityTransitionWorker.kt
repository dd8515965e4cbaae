/*
 * WorkManager job that subscribes the app to Play services activity transition updates. doWork
 * checks the recognition permission, then builds an enter and an exit transition for each type in
 * ACTIVITY_TYPES. It sends the request to the ActivityRecognition client, with the receiver's
 * PendingIntent as the target. The request completes asynchronously, after doWork has returned, so
 * its outcome reaches only the log.
 */
package com.norvilix.nyx.RiseHealthKit.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.norvilix.nyx.RiseHealthKit.receiver.ActivityTransitionReceiver
import com.norvilix.nyx.utilities.RiseLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Registers ActivityTransitionReceiver for enter and exit transitions of the activity types the
 * ActivityTransitionInteractor names. Like RiseSleepApiWorker, it needs ACTIVITY_RECOGNITION and
 * only logs the outcome.
 */
@HiltWorker
class ActivityTransitionWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val logger: RiseLogger
) : Worker(appContext, workerParams) {
    private val TAG = "RisePeriodicWorkers.ActivityTransitionWorker"

    override fun doWork(): Result {
        logger.i("Called", TAG)
        // Without the permission nothing is requested, and no earlier registration is removed
        // here.
        if (RiseSleepApiWorker.activityRecognitionPermissionApproved(applicationContext)) {
            // Five types times two directions gives ten entries, listed enter then exit for each
            // type.
            val transitions = ACTIVITY_TYPES.flatMap { activityType ->
                listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT).map {
                    ActivityTransition.Builder().setActivityType(activityType).setActivityTransition(it).build()
                }
            }
            ActivityRecognition.getClient(applicationContext)
                .requestActivityTransitionUpdates(
                    ActivityTransitionRequest(transitions),
                    ActivityTransitionReceiver.createPendingIntent(applicationContext)
                )
                .addOnSuccessListener {
                    logger.d("Successfully requested activity transition updates", null, TAG)
                }
                .addOnFailureListener { e ->
                    logger.e("Requesting activity transition updates failed", e, TAG)
                }
        } else logger.d("Failed to subscribe to activity transitions; Permission removed.", null, TAG)

        // Success is returned even when the permission is missing or before the request's outcome
        // is known, so WorkManager does not retry this job.
        return Result.success()
    }

    companion object {
        private val ACTIVITY_TYPES = listOf(
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.WALKING,
            DetectedActivity.STILL,
            DetectedActivity.RUNNING
        )
    }
}
