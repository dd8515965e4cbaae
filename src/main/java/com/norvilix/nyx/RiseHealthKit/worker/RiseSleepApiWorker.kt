/*
 * Re-subscribes to Activity Recognition sleep segment updates, which are delivered through
 * AndroidSleepReceiver's PendingIntent, but only while the ACTIVITY_RECOGNITION permission is
 * granted. It first removes any subscription for that PendingIntent, then requests segment and
 * classify events. Both calls return asynchronous Tasks whose outcomes are only logged. doWork
 * returns success at once, without waiting for either Task, and also when the permission is
 * missing.
 */
package com.norvilix.nyx.RiseHealthKit.worker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.SleepSegmentRequest
import com.norvilix.nyx.RiseHealthKit.receiver.AndroidSleepReceiver
import com.norvilix.nyx.utilities.RiseLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class RiseSleepApiWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val logger: RiseLogger
): Worker(appContext, workerParams) {
    private val TAG = "RisePeriodicWorkers.RiseSleepApiWorker"
    override fun doWork(): Result {
        logger.i("Called", TAG)
        if (activityRecognitionPermissionApproved(applicationContext)){
            val pendingIntent = AndroidSleepReceiver.createSleepReceiverPendingIntent(applicationContext)
            val client = ActivityRecognition.getClient(applicationContext)
            // The removal and the request are issued back to back without chaining, so the request
            // does not wait for the removal to finish.
            client.removeSleepSegmentUpdates(pendingIntent)
                .addOnSuccessListener {
                    logger.d("Remove Sleep requests Successfully", null, TAG)
                }
                .addOnFailureListener { e ->
                    logger.e("Removing sleep requests failed", e, TAG)
                }
            // SEGMENT_AND_CLASSIFY_EVENTS asks for both sleep segment events and periodic sleep
            // classification events.
            client.requestSleepSegmentUpdates(pendingIntent, SleepSegmentRequest(SleepSegmentRequest.SEGMENT_AND_CLASSIFY_EVENTS))
                .addOnSuccessListener {
                    logger.d("Successfully requested sleep updates", null, TAG)
                }
                .addOnFailureListener { e ->
                    logger.e("Requesting sleep activity failed to start", e, TAG)
                }
        } else logger.d("Failed to subscribed to sleep data from boot; Permission removed.", null, TAG)

        return Result.success()
    }

    companion object {
        /**
         * Kept in the companion so it can be called without a worker instance. It returns true
         * only when the permission check yields PERMISSION_GRANTED.
         */
        fun activityRecognitionPermissionApproved(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        }
    }
}
