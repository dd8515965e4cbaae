package com.norvilix.nyx.RiseHealthKit.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.ActivityTransitionResult
import com.norvilix.nyx.RiseHealthKit.domain.interactors.ActivityTransitionInteractor
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class ActivityTransitionReceiver : Hilt_ActivityTransitionReceiver() {
    @Inject
    lateinit var logger: RiseLogger

    @Inject
    lateinit var activityTransitionInteractor: ActivityTransitionInteractor

    /*
    Android gms requires a broadcast receiver to process results from sensor api.
    This is simply a catcher for results with activity transition detection updates.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Hilt injects the fields inside the generated superclass's onReceive, so this call must
        // run before logger or the interactor is used.
        super.onReceive(context, intent)
        logger.d("onReceive(): ActivityTransitionReceiver, hasResult=${ActivityTransitionResult.hasResult(intent)}")

        // Checks if there is an activity transition detection
        if (ActivityTransitionResult.hasResult(intent)) {
            logger.d("onReceive() - ActivityTransitionResult", tag = TAG)
            // Uses Android gms classes to extract results from the intent
            ActivityTransitionResult.extractResult(intent)?.transitionEvents?.let { events ->
                // Updates activity transition event
                CoroutineScope(Dispatchers.IO).launch {
                    // The write runs on the IO dispatcher after onReceive returns. A null result
                    // or null event list launches nothing.
                    activityTransitionInteractor.addActivityTransitionEvents(events)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ActivityTransitionReceiver"
        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, ActivityTransitionReceiver::class.java)
            // FLAG_CANCEL_CURRENT invalidates any earlier PendingIntent for this receiver. From
            // API 31 mutability must be declared; mutable lets Play services add the result
            // extras.
            return PendingIntent.getBroadcast(
                context, 0,
                intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                else
                    PendingIntent.FLAG_CANCEL_CURRENT
            )

        }
    }
}
