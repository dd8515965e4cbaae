package com.norvilix.nyx.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.norvilix.nyx.RiseHealthKit.data.entities.AlarmSchedule
import java.util.Calendar

/**
 * Schedules alarms via AlarmManager.setAlarmClock() which fires reliably
 * even in Doze mode and appears in the system clock UI.
 */
object WakeAlarmScheduler {

    /**
     * Schedules the next occurrence of [schedule].
     * If ramp-up is enabled, the alarm fires earlier (alarm time minus ramp duration)
     * so the volume reaches full by the alarm time.
     * @param afterMs Only schedule alarms after this timestamp (defaults to now).
     *   Pass a future timestamp when scheduling from inside the receiver to avoid
     *   matching the same occurrence that is currently firing.
     */
    fun scheduleNext(context: Context, schedule: AlarmSchedule, afterMs: Long = System.currentTimeMillis()) {
        calculateNextFire(schedule, afterMs)?.let { alarmTimeMs ->
            val fireTimeMs = alarmTimeMs - schedule.rampUpMinutes * 60_000L
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The request code comes from the scheduleId hash, so rescheduling the same id
            // replaces the previous alarm and its extras.
            val pendingIntent = buildFirePendingIntent(context, schedule.scheduleId,
                schedule.soundId, schedule.hapticsEnabled, schedule.volume, schedule.rampUpMinutes)

            // showIntent opens the app when user taps the alarm chip in status bar
            val showIntent = Intent(context, Class.forName("com.norvilix.nyx.MainActivity"))
            // Uses the same request code as the fire intent. It is an activity PendingIntent, not
            // a broadcast, so the two don't clash.
            val showPending = PendingIntent.getActivity(
                context, schedule.scheduleId.hashCode(), showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // On Android 12+, exact alarm scheduling can be revoked by the user;
            // in that case nothing is scheduled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(fireTimeMs, showPending),
                    pendingIntent
                )
            }
        } ?: cancel(context, schedule.scheduleId)
    }

    /** Cancels a scheduled alarm. */
    fun cancel(context: Context, scheduleId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Intent matching ignores extras, so these placeholder values still find the alarm set for
        // this id.
        val pendingIntent = buildFirePendingIntent(context, scheduleId, "", false, 1.0, 0)
        alarmManager.cancel(pendingIntent)
    }

    /** Schedules all enabled schedules; cancels disabled ones. */
    fun scheduleAll(context: Context, schedules: List<AlarmSchedule>) {
        for (schedule in schedules) {
            if (schedule.enabled) {
                // Searches from the current time, so an occurrence already passed today moves to
                // the next matching day.
                scheduleNext(context, schedule)
            } else {
                cancel(context, schedule.scheduleId)
            }
        }
    }

    /** Calculates the next upcoming epoch millis for this schedule, or null if no valid day. */
    fun calculateNextFire(schedule: AlarmSchedule, afterMs: Long = System.currentTimeMillis()): Long? {
        // Days are compared with Calendar.DAY_OF_WEEK values, where Sunday is 1 and Saturday is 7.
        // No days means nothing is scheduled.
        val days = schedule.parseDays()
        if (days.isEmpty()) return null

        val now = Calendar.getInstance().apply { timeInMillis = afterMs }

        // Try today and each of the next 7 days
        for (daysAhead in 0..7) {
            val candidate = Calendar.getInstance().apply {
                timeInMillis = afterMs
                // Moves the day first, then sets the clock time, using the device's default time
                // zone.
                add(Calendar.DAY_OF_YEAR, daysAhead)
                set(Calendar.HOUR_OF_DAY, schedule.hour)
                set(Calendar.MINUTE, schedule.minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // A strict after() check, so a candidate exactly at afterMs is skipped.
            if (days.contains(candidate.get(Calendar.DAY_OF_WEEK)) && candidate.after(now)) {
                return candidate.timeInMillis
            }
        }
        return null
    }

    private fun buildFirePendingIntent(
        context: Context,
        scheduleId: String,
        soundId: String,
        hapticsEnabled: Boolean,
        volume: Double,
        rampUpMinutes: Int
    ): PendingIntent {
        val intent = Intent(context, WakeAlarmReceiver::class.java).apply {
            action = WakeAlarmReceiver.ACTION_FIRE_ALARM
            putExtra(WakeAlarmReceiver.EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(WakeAlarmReceiver.EXTRA_SOUND_ID, soundId)
            putExtra(WakeAlarmReceiver.EXTRA_HAPTICS_ENABLED, hapticsEnabled)
            putExtra(WakeAlarmReceiver.EXTRA_VOLUME, volume)
            putExtra(WakeAlarmReceiver.EXTRA_RAMP_UP_MINUTES, rampUpMinutes)
        }
        return PendingIntent.getBroadcast(
            context,
            scheduleId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
