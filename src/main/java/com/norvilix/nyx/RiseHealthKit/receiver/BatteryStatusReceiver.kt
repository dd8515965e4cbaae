package com.norvilix.nyx.RiseHealthKit.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.norvilix.nyx.RiseHealthKit.domain.interactors.BatteryStatusInteractor
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class BatteryStatusReceiver : Hilt_BatteryStatusReceiver() {

    @Inject
    lateinit var logger: RiseLogger

    @Inject
    lateinit var batteryStatusInteractor: BatteryStatusInteractor


    companion object {
        private const val TAG = "BatteryManagerReceiver"

        // The instance registered last, so the next call can unregister it.
        private var registered: BatteryStatusReceiver? = null

        /*
            Registers a battery status receiver for battery changed broadcasts.

            context - The android context from the application required to register the
            battery manager receiver.
         */
        @JvmStatic
        fun registerReceiver(context: Context) {
            val receiver = BatteryStatusReceiver()
            val  filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            try {
                registered?.let { context.unregisterReceiver(it) }
            } catch (ex: Exception) {}
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // to onReceive right away. It is the only action this filter matches.
            context.registerReceiver(receiver, filter)
            registered = receiver
        }

        @JvmStatic
        fun unregisterReceiver(context: Context) {
            try {
                registered?.let { context.unregisterReceiver(it) }
            } catch (ex: Exception) {}
            registered = null
        }
    }

    //  Returns the ACTION_BATTERY_CHANGED intent
    private fun batteryChangedIntent(context: Context):Intent? {
        // A null receiver registers nothing. The call just returns the last sticky battery intent,
        // or null if there is none.
        return context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    //  Uses the battery manager extra status field to determine the battery state
    private fun batteryExtraStatus(context: Context): Int {
        val status = batteryChangedIntent(context)
        // This is -1 when the intent or extra is missing, and batteryState maps it to "unknown".
        return status?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    }

    //  Check the extra status to determine what type of state the battery is in
    private fun batteryState(context: Context): String {
        return when(batteryExtraStatus(context)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            // Discharging and not charging are both stored as "unplugged", so the two cannot be
            // told apart later.
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "unplugged"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            else -> "unknown"
        }
    }

    //  Gain the battery level as a percentage of current level to max scale.
    private fun batteryLevel(context: Context): Float {
        // For example, level 37 with scale 50 gives 74.0. The result is -1.0 when no battery
        // intent is available.
        val status = batteryChangedIntent(context)
        return if (status != null) {
            val level: Int = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            (level*100).toFloat()/scale.toFloat()
        } else -1.0f
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        /*
            Pulls the intent action from the received intent and logs the result.
         */
        val action = intent.action
        logger.d("BatteryStatusReceiver: $action")

        /*
            If any of the power state changes are detected in the intent the catch and process
            the battery state in the intent holder.
         */
        if (action in arrayOf(
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_BATTERY_CHANGED)) {
            CoroutineScope(Dispatchers.IO).launch {
                val mostRecent = batteryStatusInteractor.getMostRecentBatteryStatus()
                // State and level come from a fresh sticky read, not from the received intent, so
                // every triggering action yields the same current values.
                val state = batteryState(context)
                val level = batteryLevel(context)
                // ACTION_BATTERY_CHANGED also fires on voltage and temperature changes. A row is
                // written only for the first status, or when state or level differs from the
                // latest stored one. Level is compared as an exact float.
                if (mostRecent==null || mostRecent.batteryLevel!=level || mostRecent.batteryState!=state) {
                    batteryStatusInteractor.addBatteryStatusEvent(
                        System.currentTimeMillis(),
                        state,
                        level
                    )
                }
            }
        }
    }
}
