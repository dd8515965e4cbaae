/*
 * Receives sleep API broadcasts from Google Play services and passes any sleep segment and sleep
 * classification events to their interactors on background coroutines. The companion builds the
 * PendingIntent that points Play services at this receiver. An intent is checked for each event
 * kind on its own, so one broadcast can feed both interactors.
 */
package com.norvilix.nyx.RiseHealthKit.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.SleepClassifyEvent
import com.google.android.gms.location.SleepSegmentEvent
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepClassificationInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepSegmentInteractor
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This is to receive the sleep segment and the sleep classification events.
 * */

@AndroidEntryPoint(BroadcastReceiver::class)
class AndroidSleepReceiver : Hilt_AndroidSleepReceiver() {

    @Inject
    lateinit var logger: RiseLogger

    @Inject
    lateinit var sleepClassificationInteractor: SleepClassificationInteractor

    @Inject
    lateinit var sleepSegmentInteractor: SleepSegmentInteractor


    override fun onReceive(context: Context, intent: Intent) {
        // Must run first: the Hilt base class injects the lateinit fields here, and reading logger
        // before this call would throw.
        super.onReceive(context, intent)

        logger.d("onReceive(): $intent", tag = TAG)

        if (SleepSegmentEvent.hasEvents(intent)) {
            logger.d("onReceive() - SleepSegmentEvent", tag = TAG)
            val sleepSegments = SleepSegmentEvent.extractEvents(intent)
            logger.d(sleepSegments.toString(), tag = TAG)
            // A fresh scope on the IO dispatcher lets onReceive return at once while the
            // interactor writes in the background.
            CoroutineScope(Dispatchers.IO).launch {
                sleepSegmentInteractor.addSleepSegments(sleepSegments)
            }
        }

        // Not an else-if, because one intent may carry classify events as well as segments, and
        // both kinds are stored.
        if (SleepClassifyEvent.hasEvents(intent)) {
            logger.d("onReceive() - SleepClassifyEvent", tag = TAG)
            val sleepClassifyEvents = SleepClassifyEvent.extractEvents(intent)
            logger.d(sleepClassifyEvents.toString(), tag = TAG)
            CoroutineScope(Dispatchers.IO).launch {
                sleepClassificationInteractor.addSleepClassifications(sleepClassifyEvents)
            }
        }

    }

    companion object {
        private const val TAG = "AndroidSleepReceiver"

        /**
         * Uses request code 0 with FLAG_CANCEL_CURRENT, so each call cancels the earlier
         * PendingIntent for this receiver. On Android 12 and later it also sets FLAG_MUTABLE,
         * which lets Play services add the event extras.
         */
        fun createSleepReceiverPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, AndroidSleepReceiver::class.java)
            //create pending intent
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
