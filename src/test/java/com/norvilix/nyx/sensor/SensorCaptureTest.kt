/*
 * Drives the app's broadcast receivers and its foreground tracking service with the same inputs
 * that Play services and the platform deliver, then reads the rows they write from Room through
 * SensorTestBase's db. Play services results are serialized into a fill-in Intent under the extra
 * keys the library reads back, and that Intent is sent through the receiver's own PendingIntent.
 * Because the receivers write on other threads, each check polls with waitFor. Before a check that
 * nothing new arrived, settle gives writes already under way time to land.
 */
package com.norvilix.nyx.sensor

import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.SleepClassifyEvent
import com.google.android.gms.location.SleepSegmentEvent
import com.norvilix.nyx.RiseHealthKit.ForegroundTrackingService
import com.norvilix.nyx.RiseHealthKit.receiver.ActivityTransitionReceiver
import com.norvilix.nyx.RiseHealthKit.receiver.AndroidSleepReceiver
import com.norvilix.nyx.RiseHealthKit.receiver.BatteryStatusReceiver
import com.norvilix.nyx.RiseHealthKit.receiver.UserActivityReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SensorCaptureTest : SensorTestBase() {

    /** Play services fills the app's PendingIntent with these extras and sends it. */
    @Test
    fun sleepApiEventsBecomeSegmentAndClassificationRows() {
        // The segment's times are epoch millis, 28_800_000 ms apart, which is eight hours.
        val segment = SleepSegmentEvent(1_700_000_000_000, 1_700_028_800_000, SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0)
        // This timestamp is given in seconds; the stored row holds it in millis.
        val classify = SleepClassifyEvent(1_700_003_600, 92, 1, 2, 0, 0, 0, false, 0)
        val fill = Intent()
        SafeParcelableSerializer.serializeIterableToIntentExtra(listOf(segment), fill, "com.google.android.location.internal.EXTRA_SLEEP_SEGMENT_RESULT")
        SafeParcelableSerializer.serializeIterableToIntentExtra(listOf(classify), fill, "com.google.android.location.internal.EXTRA_SLEEP_CLASSIFY_RESULT")
        // send() merges the fill-in extras into the PendingIntent's intent, so the receiver sees
        // them just as it would see a delivery from Play services.
        AndroidSleepReceiver.createSleepReceiverPendingIntent(app).send(app, 0, fill)

        // Both counts are awaited together because the two tables are written separately and
        // either write may land first.
        waitFor("sleep rows") { db.sleepSegmentDao().getRowCount() == 1 && db.sleepClassificationDao().getRowCount() == 1 }
        val row = db.sleepSegmentDao().getAll().single()
        assertEquals(listOf(1_700_000_000_000, 1_700_028_800_000, SleepSegmentEvent.STATUS_SUCCESSFUL.toLong()),
            listOf(row.startTimestamp, row.endTimestamp, row.status.toLong()))
        val c = db.sleepClassificationDao().getInRange(0, Long.MAX_VALUE).single()
        // The stored timestamp is 1_700_003_600 × 1000; confidence 92, motion 1 and light 2 pass
        // through unchanged.
        assertEquals(listOf(1_700_003_600_000, 92L, 1L, 2L), listOf(c.timestamp, c.confidence.toLong(), c.motion.toLong(), c.light.toLong()))
    }

    /** Boot-relative event times become wall-clock rows; types outside the named six are stored as UNKNOWN. */
    @Test
    fun activityTransitionResultBecomesRows() {
        // elapsedRealtime is in milliseconds, and multiplying by 1_000_000 gives the nanoseconds
        // since boot that ActivityTransitionEvent takes.
        val nanos = SystemClock.elapsedRealtime() * 1_000_000
        // The first event is 60_000_000_000 ns (60 s) before the second, which falls at the
        // current time since boot.
        val result = ActivityTransitionResult(listOf(
            ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, nanos - 60_000_000_000),
            ActivityTransitionEvent(DetectedActivity.TILTING, ActivityTransition.ACTIVITY_TRANSITION_EXIT, nanos)))
        val fill = Intent()
        SafeParcelableSerializer.serializeToIntentExtra(result, fill, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        ActivityTransitionReceiver.createPendingIntent(app).send(app, 0, fill)

        waitFor("transition rows") { db.activityTransitionDao().getRowCount() == 2 }
        val rows = db.activityTransitionDao().getAll()
        // WALKING keeps its name, TILTING is stored as UNKNOWN, and the transition constants
        // become ENTER and EXIT.
        assertEquals(listOf("WALKING" to "ENTER", "UNKNOWN" to "EXIT"), rows.map { it.activityType to it.transitionType })
        val now = System.currentTimeMillis()
        // The boot-to-wall-clock offset is read per event, so the two may differ by the time between the reads.
        assertTrue(rows.map { it.timestamp }.toString(), Math.abs(rows[1].timestamp - now) < 5_000 && rows[1].timestamp - rows[0].timestamp in 60_000L..61_000L)
    }

    /**
     * With a scale of 200, a level of 100 is stored as 50f and 101 as 50.5f. Because the broadcast
     * is sticky, a receiver registered afterwards is also handed the latest one.
     */
    private fun battery(status: Int, level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200))

    /**
     * Counts the receivers registered with the shadow application whose instance is of the given
     * class.
     */
    private fun registered(type: Class<*>) = shadowOf(app).registeredReceivers.count { type.isInstance(it.broadcastReceiver) }

    /**
     * The tracking service shows its notification and, while it runs, records screen and battery
     * changes; stopping it removes both registrations.
     */
    @Test
    fun trackingServiceRecordsScreenAndBatteryChanges() {
        // The shadow power manager sets the interactive state to match each screen broadcast sent
        // below.
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // This sticky battery intent exists before the service starts and registers its receiver.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100)
        // create() and then startCommand with flags 0 and start id 1, which runs the service the
        // way a start request does.
        val service = Robolectric.buildService(ForegroundTrackingService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // Starting the service registers exactly one receiver of each kind.
        assertEquals(listOf(1, 1), listOf(registered(UserActivityReceiver::class.java), registered(BatteryStatusReceiver::class.java)))

        power.setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor("screen off row") { db.userActivityDao().getAll().any { it.type == "isScreenOn_false" } }
        power.setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor("screen on row") { db.userActivityDao().getAll().any { it.type == "isScreenOn_true" } }

        // A row only when state or level differs from the latest stored one.
        val states = { db.batteryStatusDao().getInRange(0, Long.MAX_VALUE).map { it.batteryState to it.batteryLevel } }
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100)
        // Only one row is expected even though two matching battery intents have been sent:
        // discharging becomes "unplugged", and 100 out of 200 becomes 50f.
        waitFor("first battery row") { states() == listOf("unplugged" to 50f) }
        // The same status and level again must add no row, which settle and the next wait check.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100)
        settle()
        // A change of status alone (now "charging") gives the second row.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 100)
        waitFor("state change row") { states().size == 2 }
        settle()
        // A change of level alone, 101 / 200 = 50.5, gives the third row.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 101)
        waitFor("level change row") { states().size == 3 }
        assertEquals(listOf("unplugged" to 50f, "charging" to 50f, "charging" to 50.5f), states())

        // Registering again replaces the earlier registration instead of adding one.
        BatteryStatusReceiver.registerReceiver(service.get())
        assertEquals(1, registered(BatteryStatusReceiver::class.java))

        // Destroying the service unregisters both receivers, which brings both counts back to 0.
        service.destroy()
        assertEquals(listOf(0, 0), listOf(registered(UserActivityReceiver::class.java), registered(BatteryStatusReceiver::class.java)))
    }
}
