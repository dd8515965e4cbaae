/*
 * Exercises the WakeAlarm bridge end to end through JSON calls and the shadow AlarmManager.
 * Schedules are created with an hour and minute, edited by setters that take the schedule id
 * first, and read back as maps whose numbers arrive as doubles. An alarm is booked only while a
 * schedule is enabled and has days, and it is cancelled by clearing the days, disabling or
 * deleting. Further tests cover the choice of the next alarm instance, the sound list and its raw
 * resources, preview players, and methods that answer with fixed values.
 */
package com.norvilix.nyx.alarm

import android.app.AlarmManager
import com.norvilix.nyx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import android.media.MediaPlayer
import android.net.Uri
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class WakeAlarmBridgeTest {

    private val zone = ZoneId.systemDefault()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun today() = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate()
    /**
     * Saturday is 6 in java.time, and 6 % 7 + 1 gives 7; Sunday's 7 wraps to 1.
     */
    private fun dayOfWeek(d: LocalDate) = d.dayOfWeek.value % 7 + 1 // Calendar: Sunday = 1
    private fun at(d: LocalDate, h: Int, m: Int) = d.atTime(h, m).atZone(zone).toInstant().toEpochMilli()
    private fun wake(method: String, args: String = "[]") = js("WakeAlarm", method, args)

    @Before
    fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /** Creates a schedule through the bridge and returns its id. */
    private fun schedule(h: Int, m: Int, days: List<Int>, ramp: Int = 0, enabled: Boolean = true): String {
        // createAlarmSchedule resolves with the new row, so the id comes from its scheduleId
        // entry; setEnabled comes last, after the days and ramp are set.
        val id = (wake("createAlarmSchedule", "[$h,$m]").value as Map<*, *>)["scheduleId"] as String
        wake("setDaysEnabled", """["$id",$days]""")
        wake("setRampUpMinutes", """["$id",$ramp]""")
        wake("setEnabled", """["$id",$enabled]""")
        return id
    }

    @Test
    fun schedulesAreCreatedEditedScheduledAndDeleted() {
        val created = wake("createAlarmSchedule", "[7,30]")
        assertEquals("resolve", created.kind)
        val row = created.value as Map<*, *>
        val id = row["scheduleId"] as String
        // A schedule made without setSound carries this song.
        assertEquals(mapOf("id" to "african-marimba-melody_103bpm_C_major", "title" to "African Marimba"), row["song"])
        assertEquals(listOf(row), wake("getAlarmSchedules").value)
        assertNull("a new schedule is off", alarms.peekNextScheduledAlarm())

        val tomorrow = today().plusDays(1)
        // Each pair is spliced after the id into one JSON array, so setAlarmTime, for example,
        // becomes [id,6,45].
        for ((method, args) in listOf(
            "setDaysEnabled" to "[${dayOfWeek(tomorrow)}]", "setAlarmTime" to "6,45",
            "setSound" to "\"happy-bright-piano-loop_C_major\"", "setRampUpMinutes" to "10",
            "setHapticsEnabled" to "false", "setVolume" to "0.5", "setEnabled" to "true",
        )) assertEquals(method, "resolve", wake(method, """["$id",$args]""").kind)

        assertEquals(mapOf(
            "scheduleId" to id, "enabled" to true, "alarmTime" to mapOf("hour" to 6.0, "minute" to 45.0),
            "daysEnabled" to listOf(dayOfWeek(tomorrow).toDouble()),
            "song" to mapOf("id" to "happy-bright-piano-loop_C_major", "title" to "Happy Piano"),
            "rampUpMinutes" to 10.0, "hapticsEnabled" to false, "volume" to 0.5,
        ), wake("getAlarmSchedule", """["$id"]""").value)

        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm fires rampUpMinutes before the wake time: 6:45 tomorrow less 10 minutes is
        // 6:35, booked both as the trigger and as the alarm clock time.
        val fireAt = at(tomorrow, 6, 45) - 10 * 60_000L
        assertEquals(fireAt, alarm.triggerAtMs)
        assertEquals(fireAt, alarm.alarmClockInfo!!.triggerTime)
        val fire = shadowOf(alarm.operation).savedIntent
        assertEquals(WakeAlarmReceiver::class.java.name, fire.component!!.className)
        assertEquals("happy-bright-piano-loop_C_major", fire.getStringExtra(WakeAlarmReceiver.EXTRA_SOUND_ID))
        assertEquals(0.5, fire.getDoubleExtra(WakeAlarmReceiver.EXTRA_VOLUME, 0.0), 0.0)

        // Days are restored before disabling, and the schedule is re-enabled before deleting, so
        // each step starts from a booked alarm and is itself what cancels it.
        wake("setDaysEnabled", """["$id",[]]""")
        assertNull("clearing the days cancels", alarms.peekNextScheduledAlarm())
        wake("setDaysEnabled", """["$id",[${dayOfWeek(tomorrow)}]]""")
        wake("setEnabled", """["$id",false]""")
        assertNull("disabling cancels", alarms.peekNextScheduledAlarm())
        wake("setEnabled", """["$id",true]""")
        assertEquals(true, wake("deleteAlarmSchedule", """["$id"]""").value)
        assertNull("deleting cancels", alarms.peekNextScheduledAlarm())
        assertEquals(emptyList<Any>(), wake("getAlarmSchedules").value)

        // An unknown id: getAlarmSchedule resolves null, the setters resolve and schedule nothing.
        assertEquals("resolve", wake("getAlarmSchedule", """["$id"]""").kind)
        assertNull(wake("getAlarmSchedule", """["$id"]""").value)
        assertEquals("resolve", wake("setEnabled", """["$id",true]""").kind)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun nextAlarmInstanceIsTheEarliestOccurrenceOfEnabledSchedulesWithDays() {
        assertNull(wake("getNextAlarmInstance").value)
        val d1 = today().plusDays(1)
        val d2 = d1.plusDays(1)
        // Of the four schedules, the 8:00 one tomorrow wins: the 5:00 one is a day later, the 4:00
        // one is disabled and the 3:00 one has no days.
        schedule(5, 0, listOf(dayOfWeek(d2)))
        val soonest = schedule(8, 0, listOf(dayOfWeek(d1)), ramp = 15)
        schedule(4, 0, listOf(dayOfWeek(d1)), enabled = false)
        schedule(3, 0, emptyList())

        val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val wakeMs = at(d1, 8, 0)
        val next = wake("getNextAlarmInstance").value as Map<*, *>
        assertEquals(soonest, next["alarmScheduleId"])
        assertEquals(iso.format(Instant.ofEpochMilli(wakeMs)), next["wakeTime"])
        // With a 15-minute ramp, an 8:00 local wake gives a 7:45 local rampUpStart, and both are
        // formatted as UTC with milliseconds and a Z suffix.
        assertEquals(iso.format(Instant.ofEpochMilli(wakeMs - 15 * 60_000L)), next["rampUpStart"])
        assertEquals(dayOfWeek(d1).toDouble(), next["day"])
        // utcOffset is the zone's offset at the wake time in minutes, for example 120.0 for two
        // hours ahead of UTC.
        assertEquals((zone.rules.getOffset(Instant.ofEpochMilli(wakeMs)).totalSeconds / 60).toDouble(), next["utcOffset"])
    }

    @Test
    fun soundsAreListedAndPreviewsLoopUntilStopped() {
        val sounds = wake("getAvailableSounds").value as List<*>
        assertEquals(10, sounds.size)
        val raw = R.raw::class.java
        val uris = sounds.map { s ->
            val name = ((s as Map<*, *>)["id"] as String).replace('-', '_').lowercase()
            val id = app.resources.getIdentifier(name, "raw", app.packageName)
            // The looked-up identifier must equal the generated R.raw field, so every listed sound
            // has a packaged resource.
            assertEquals(name, raw.getField(name).getInt(null), id)
            Uri.parse("android.resource://${app.packageName}/$id")
        }
        // ShadowMediaPlayer needs media info registered for a data source before a player can
        // prepare it.
        uris.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), MediaInfo(500, 0)) }
        val players = mutableListOf<MediaPlayer>()
        // Players may be created off the main thread, so the list is guarded and checked through
        // waitFor.
        ShadowMediaPlayer.setCreateListener { player, _ -> synchronized(players) { players.add(player) } }

        wake("previewSound", """["${(sounds[3] as Map<*, *>)["id"]}"]""")
        waitFor("the sound preview") { synchronized(players) { players.size == 1 && players[0].isPlaying } }
        assertTrue(players[0].isLooping)
        assertEquals(uris[3], shadowOf(players[0]).sourceUri)

        // A new schedule's song is the first listed sound, so the alarm preview must play uris[0].
        val id = schedule(7, 0, emptyList(), enabled = false)
        wake("previewAlarm", """["$id"]""")
        waitFor("the alarm preview") { synchronized(players) { players.size == 2 && players[1].isPlaying } }
        // Starting a preview releases the player of the preview before it.
        assertEquals("the earlier preview stops", ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertEquals(uris[0], shadowOf(players[1]).sourceUri)

        wake("stopPreviewAlarm")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }

    @Test
    fun androidOnlyMethodsSettleWithFixedValues() {
        for ((call, answer) in listOf(
            "setSkipNextAlarm [true]" to ("resolve" to null),
            "getScheduledWatchAlarmTime []" to ("resolve" to null),
            "getAlarmKitEnabled []" to ("resolve" to false),
            "alarmKitAuthorizationStatus []" to ("resolve" to "notDetermined"),
            "requestAlarmKitAuthorization []" to ("resolve" to "notDetermined"),
            "setAlarmKitEnabled [true]" to ("resolve" to null),
            "getSelectedAppShortcut []" to ("callback" to listOf(null)),
            "getAppShortcuts []" to ("callback" to listOf(emptyList<Any>())),
            "searchAppStore [\"x\"]" to ("callback" to listOf(emptyList<Any>())),
        )) {
            // Each call string holds exactly one space, which splits it into the method and its
            // JSON arguments.
            val (method, args) = call.split(" ")
            val got = wake(method, args)
            // Some methods settle a promise and others invoke a callback, whose arguments come
            // back as a list.
            assertEquals(call, answer, got.kind to got.value)
        }
    }
}
