/*
 * Follows a wake alarm from booking to silence under Robolectric's clock. ring creates a daily
 * schedule through the bridge, sends its booked pending intent itself, runs the WakeAlarmService
 * that the receiver starts, and waits for the following day to be booked. The tests then read the
 * single media player, the vibrator and the foreground notification while the main looper's clock
 * moves the volume ramp. They stop the ringing through the notification's action or from JS, and
 * check that a boot broadcast rebooks enabled schedules and cancels disabled ones.
 */
package com.norvilix.nyx.alarm

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import com.norvilix.nyx.R
import com.norvilix.nyx.RiseHealthKit.data.entities.AlarmSchedule
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

// Instrumented, the alarm code reads the wall clock from Robolectric's clock, which idleFor moves.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.norvilix.nyx.alarm"])
class WakeAlarmRingTest {

    private val sound = "happy-bright-piano-loop_C_major"
    private val zone = ZoneId.systemDefault()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val vibrating get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating
    /**
     * ShadowSystem time moves with idleFor, and it is the same clock the instrumented alarm code
     * reads.
     */
    private fun now() = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(zone)
    private val players = mutableListOf<MediaPlayer>()
    private var service: ServiceController<WakeAlarmService>? = null

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val uri = Uri.parse("android.resource://${app.packageName}/${R.raw.happy_bright_piano_loop_c_major}")
        // Registers the alarm sound's resource URI as playable media for the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /** The ringing state is static: leave no alarm ringing for the next test. */
    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * singleOrNull gives null both when no alarm carries the id and when more than one does, so
     * the waits below succeed only with exactly one booking.
     */
    private fun nextFireOf(scheduleId: String) = alarms.scheduledAlarms
        .singleOrNull { shadowOf(it.operation).savedIntent.getStringExtra(WakeAlarmReceiver.EXTRA_SCHEDULE_ID) == scheduleId }
        ?.triggerAtMs

    /**
     * Sets up a daily alarm whose wake time is [ramp] minutes away, fires it as AlarmManager does,
     * and runs the service its receiver starts.
     */
    private fun ring(ramp: Int, haptics: Boolean): WakeAlarmService {
        // Only the hour and minute are passed, so the wake time is now plus the ramp, truncated to
        // the minute.
        val wakeAt = now().plusMinutes(ramp.toLong())
        val id = (js("WakeAlarm", "createAlarmSchedule", "[${wakeAt.hour},${wakeAt.minute}]").value as Map<*, *>)["scheduleId"]
        for ((method, args) in listOf(
            "setDaysEnabled" to "[1,2,3,4,5,6,7]", "setSound" to "\"$sound\"", "setRampUpMinutes" to "$ramp",
            "setHapticsEnabled" to "$haptics", "setVolume" to "0.8", "setEnabled" to "true",
        )) js("WakeAlarm", method, """["$id",$args]""")

        // Sends the booked pending intent as AlarmManager would; idling the looper delivers it to
        // WakeAlarmReceiver, and the service intent it starts is read next.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(WakeAlarmService::class.java.name, start.component!!.className)
        service = Robolectric.buildService(WakeAlarmService::class.java, start).create().startCommand(0, 1)

        // The receiver books the next day's occurrence, again rampUpMinutes early.
        val next = wakeAt.toLocalDate().plusDays(1).atTime(wakeAt.hour, wakeAt.minute).atZone(zone)
        // The rebooking is polled for, not read at once; with a ramp of 5 and a 7:05 wake,
        // tomorrow's trigger is 7:00.
        waitFor("the next occurrence") { nextFireOf(id as String) == next.toInstant().toEpochMilli() - ramp * 60_000L }
        return service!!.get()
    }

    private fun assertStopped(ringing: WakeAlarmService) {
        // single also asserts that the whole ring used exactly one player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertFalse(vibrating)
        assertTrue(shadowOf(ringing).isForegroundStopped)
        assertTrue(shadowOf(ringing).isStoppedBySelf)
        assertEquals(false, js("WakeAlarm", "isAlarmPlaying").value)
    }

    @Test
    fun firedAlarmRingsInTheForegroundRampingUpAndVibrating() {
        val ringing = ring(ramp = 5, haptics = true)
        assertEquals(4242, shadowOf(ringing).lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, ringing.foregroundServiceType)
        assertEquals("Dismiss", shadowOf(ringing).lastForegroundNotification.actions.single().title)
        val player = shadowOf(players.single())
        assertTrue(players.single().isPlaying)
        // With a ramp, the player starts silent.
        assertEquals(0f, player.leftVolume, 0f)
        assertTrue(vibrating)
        assertEquals(true, js("WakeAlarm", "isAlarmPlaying").value)

        // Quadratic ramp: half-way gives a quarter of the target, the end gives the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150))
        // 150 s is half of the 5-minute ramp: (150/300)² = 0.25, and 0.25 times the 0.8 target
        // volume is 0.2.
        assertEquals(0.2f, player.leftVolume, 0.001f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160))
        // After 310 s in all, the ramp has ended, so the volume is exactly the target.
        assertEquals(0.8f, player.leftVolume, 0f)
        // Vibration keeps going after the ramp.
        assertTrue(vibrating)
    }

    @Test
    fun aSecondFireReplacesTheFirstsRampAndVibration() {
        ring(ramp = 5, haptics = true)
        // A second fire intent goes to the running service with haptics off and no ramp extra.
        // Vibration stops, and 150 s later the newest player is already at 0.8, where the first
        // ramp would be at 0.2.
        service!!.withIntent(Intent(app, WakeAlarmService::class.java).setAction(WakeAlarmService.ACTION_FIRE_ALARM)
            .putExtra(WakeAlarmService.EXTRA_SOUND_ID, sound).putExtra(WakeAlarmService.EXTRA_HAPTICS_ENABLED, false)
            .putExtra(WakeAlarmService.EXTRA_VOLUME, 0.8)).startCommand(0, 2)
        assertFalse(vibrating)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150))
        assertEquals(0.8f, shadowOf(players.last()).leftVolume, 0f)
    }

    @Test
    fun dismissActionStopsTheAlarm() {
        val ringing = ring(ramp = 0, haptics = true)
        val dismiss = shadowOf(ringing).lastForegroundNotification.actions.single().actionIntent
        // Delivers the Dismiss button's saved intent to the service, as a press would.
        service!!.withIntent(shadowOf(dismiss).savedIntent).startCommand(0, 2)
        assertStopped(ringing)
    }

    @Test
    fun stopAlarmFromJsStopsTheAlarm() {
        val ringing = ring(ramp = 0, haptics = false)
        // No ramp: full volume at once; haptics off: no vibration.
        assertEquals(0.8f, shadowOf(players.single()).leftVolume, 0f)
        assertFalse(vibrating)
        js("WakeAlarm", "stopAlarm")
        // stopAlarm reaches the service as a started-service intent, which the test delivers
        // itself.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertStopped(ringing)
    }

    @Test
    fun bootReschedulesEnabledSchedulesAndCancelsDisabledOnes() {
        // Reaches the DAO through the boot receiver's own entry point.
        val dao = EntryPointAccessors.fromApplication(app, WakeAlarmBootReceiver.WakeAlarmBootReceiverEntryPoint::class.java)
            .alarmScheduleDao()
        val on = AlarmSchedule("on", true, "1,2,3,4,5,6,7", 6, 0, sound, "Happy Piano", 0, true, 1.0)
        val off = on.copy(scheduleId = "off", enabled = false)
        // Both rows are written and committed before the boot broadcast.
        runBlocking(Dispatchers.IO) { dao.insert(on); dao.insert(off) }
        // An alarm still set for the schedule that has since been turned off.
        WakeAlarmScheduler.scheduleNext(app, on.copy(scheduleId = "off"))

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val now = now()
        // With a ramp of 0 the trigger is the wake time: 6:00 today if it is still ahead, else
        // tomorrow, so at 7:30 it is 6:00 tomorrow.
        val six = now.toLocalDate().atTime(6, 0).atZone(zone).let { if (it.isAfter(now)) it else it.plusDays(1) }
        // Rescheduling is polled for, and the stale booking for the off schedule must be gone as
        // well.
        waitFor("the boot rescheduling") { nextFireOf("on") == six.toInstant().toEpochMilli() && nextFireOf("off") == null }
    }
}
