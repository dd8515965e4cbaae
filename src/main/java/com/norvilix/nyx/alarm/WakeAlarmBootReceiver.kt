/*
 * Re-arms stored wake alarms once the device finishes booting. onReceive ignores every other
 * action and keeps the broadcast alive with goAsync. On an IO coroutine it gets the DAO through a
 * Hilt entry point, because this receiver is not an injected Android entry point. It then hands
 * every stored schedule to WakeAlarmScheduler.
 */
package com.norvilix.nyx.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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
 * AlarmManager forgets every alarm on reboot: reschedules all stored schedules after boot.
 */
class WakeAlarmBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // After 10 seconds the work is cancelled and the timeout is swallowed, so any
                // schedules not yet handled stay unarmed.
                withTimeout(10_000L) {
                    val entryPoint = EntryPointAccessors.fromApplication(
                        context.applicationContext,
                        WakeAlarmBootReceiverEntryPoint::class.java
                    )
                    // Enabled schedules get their next occurrence; disabled ones are cancelled.
                    WakeAlarmScheduler.scheduleAll(context, entryPoint.alarmScheduleDao().getAll())
                }
            } catch (_: TimeoutCancellationException) {
            } finally {
                // Runs on every path, including timeout and other failures, and releases the
                // broadcast that goAsync held open.
                pending.finish()
            }
        }
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WakeAlarmBootReceiverEntryPoint {
        fun alarmScheduleDao(): AlarmScheduleDao
    }
}
