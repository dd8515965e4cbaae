/*
 * Records whether the screen is on each time a broadcast arrives. It reads
 * PowerManager.isInteractive and hands a string to UserActivityInteractor on an IO coroutine. The
 * intent's action is never checked, so any intent delivered here produces a record.
 */
package com.norvilix.nyx.RiseHealthKit.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.norvilix.nyx.RiseHealthKit.domain.interactors.UserActivityInteractor
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class UserActivityReceiver : Hilt_UserActivityReceiver() {
    @Inject
    lateinit var logger: RiseLogger
    @Inject
    lateinit var userActivityInteractor: UserActivityInteractor


    override fun onReceive(context: Context, intent: Intent) {
        // Runs the Hilt base class's injection, so logger and userActivityInteractor are unset
        // until this returns.
        super.onReceive(context, intent)
        logger.d("onReceive(): $intent", null, TAG)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn: Boolean = powerManager.isInteractive

        logger.d("isScreenOn is $isScreenOn", null, TAG)

        CoroutineScope(Dispatchers.IO).launch {
            // isScreenOn is read before the launch, so a screen-on broadcast stores
            // "isScreenOn_true". The scope is not kept, and nothing waits for or cancels this
            // launch.
            userActivityInteractor.addUserActivity("isScreenOn_${isScreenOn}")
        }
    }

    companion object {
        const val ACTION_UPDATE_SCREEN_STATUS = "UPDATE_SCREEN_STATUS"
        private const val TAG = "UserActivityReceiver"
    }
}
