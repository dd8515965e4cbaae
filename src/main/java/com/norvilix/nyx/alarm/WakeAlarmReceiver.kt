/*
 * Handles the fire-alarm broadcast. It checks the intent and passes the alarm settings to
 * WakeAlarmService as a foreground service. It then looks up the schedule off the main thread and
 * asks WakeAlarmScheduler to book the following occurrence. goAsync keeps the broadcast alive
 * during that lookup, and a Hilt entry point supplies the DAO. The companion's extra keys are the
 * same ones WakeAlarmScheduler writes, so both sides must change together.
 */
package com.norvilix.nyx.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.norvilix.nyx.RiseHealthKit.data.daos.AlarmScheduleDao
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Receives alarm broadcast and starts the WakeAlarmService.
 */
class WakeAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_FIRE_ALARM) return

        // Without a schedule id nothing can be started or rescheduled, so the broadcast is
        // dropped. The other extras fall back to defaults: volume 1.0, haptics on and no ramp-up.
        val scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID) ?: return
        val soundId = intent.getStringExtra(EXTRA_SOUND_ID) ?: ""
        val hapticsEnabled = intent.getBooleanExtra(EXTRA_HAPTICS_ENABLED, true)
        val volume = intent.getDoubleExtra(EXTRA_VOLUME, 1.0)
        val rampUpMinutes = intent.getIntExtra(EXTRA_RAMP_UP_MINUTES, 0)

        // Start the service to handle alarm audio/haptics
        val serviceIntent = Intent(context, WakeAlarmService::class.java).apply {
            action = ACTION_FIRE_ALARM
            putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(EXTRA_SOUND_ID, soundId)
            putExtra(EXTRA_HAPTICS_ENABLED, hapticsEnabled)
            putExtra(EXTRA_VOLUME, volume)
            putExtra(EXTRA_RAMP_UP_MINUTES, rampUpMinutes)
        }
        ContextCompat.startForegroundService(context, serviceIntent)

        // Schedule next occurrence — the alarm fired rampUpMinutes early, so the wake time is later
        val wakeTimeMs = System.currentTimeMillis() + rampUpMinutes * 60_000L
        // finish() must run on every path, which is why it sits in the finally block. The
        // 10-second timeout limits how long the broadcast is held open.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withTimeout(10_000L) {
                    val appContext = context.applicationContext
                    val entryPoint = EntryPointAccessors.fromApplication(
                        appContext,
                        WakeAlarmReceiverEntryPoint::class.java
                    )
                    // A missing or disabled schedule gets no next occurrence.
                    entryPoint.alarmScheduleDao().getById(scheduleId)?.let { schedule ->
                        if (schedule.enabled) {
                            WakeAlarmScheduler.scheduleNext(context, schedule, afterMs = wakeTimeMs)
                        }
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // If the timeout is reached, we just proceed to finish the broadcast.
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_FIRE_ALARM = "com.norvilix.nyx.alarm.FIRE_ALARM"
        const val EXTRA_SCHEDULE_ID = "schedule_id"
        const val EXTRA_SOUND_ID = "sound_id"
        const val EXTRA_HAPTICS_ENABLED = "haptics_enabled"
        const val EXTRA_VOLUME = "volume"
        const val EXTRA_RAMP_UP_MINUTES = "ramp_up_minutes"
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WakeAlarmReceiverEntryPoint {
        fun alarmScheduleDao(): AlarmScheduleDao
    }
}
