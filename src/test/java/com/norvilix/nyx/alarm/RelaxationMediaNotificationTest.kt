/*
 * Drives the RelaxationMediaNotification bridge as JS would and plays Android's part by hand. Each
 * call must resolve with null; then the intent it sent to RelaxationAudioService is taken from the
 * started-service queue and delivered to one service instance. The tests read the service's last
 * foreground notification for its title, artist, progress and action buttons. They press those
 * buttons through their pending intents and check that stop leaves other foreground notifications
 * alone.
 */
package com.norvilix.nyx.alarm

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import com.norvilix.nyx.RiseHealthKit.ForegroundTrackingService
import com.norvilix.nyx.audio.RelaxationAudioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RelaxationMediaNotificationTest {

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var service: ServiceController<RelaxationAudioService>

    /** Calls the module and hands the intent it sent to the service, as Android would. */
    private fun send(method: String, args: String) {
        assertEquals(listOf("resolve", null), js("RelaxationMediaNotification", method, args).let { listOf(it.kind, it.value) })
        val intent = shadowOf(app).nextStartedService
        // The first call builds and creates the service, and later calls reuse the running
        // instance with the new intent, so updates see the state left by start.
        service = if (::service.isInitialized) service.withIntent(intent) else Robolectric.buildService(RelaxationAudioService::class.java, intent).create()
        service.startCommand(0, 1)
    }

    private fun start() = send("start", """[{"title":"Rain","artist":"Nyx","durationMs":600000,"positionMs":60000,"isPlaying":true}]""")

    private val shown: Notification get() = shadowOf(service.get()).lastForegroundNotification
    private fun Notification.actionTitles() = actions.map { it.title.toString() }

    @Test
    fun startShowsTheMediaNotificationInTheForeground() {
        start()
        assertEquals(listOf(shown), notifications)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().foregroundServiceType)
        assertEquals("Rain", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Nyx", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Pause", "Stop"), shown.actionTitles())
        // The 600000 ms duration and 60000 ms position appear as 600 and 60, so progress is
        // counted in whole seconds.
        assertEquals(600, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals(60, shown.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun updateWhilePausedOffersPlayAndKeepsTheArtist() {
        start()
        // The update omits artist and durations, and the artist check below shows that the service
        // keeps what start set.
        send("update", """[{"title":"Rain","isPlaying":false}]""")
        assertEquals(listOf("Play", "Stop"), shown.actionTitles())
        assertEquals("Nyx", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun pressingAnActionEmitsItToJs() {
        start()
        val host = (app as com.facebook.react.ReactApplication).reactNativeHost
        for ((index, name) in listOf(0 to "pause", 1 to "stop")) {
            // Index 0 is Pause and index 1 is Stop, as the start test shows; each press is
            // delivered to the same service as the action's saved intent.
            service.withIntent(shadowOf(shown.actions[index].actionIntent).savedIntent).startCommand(0, 2)
            assertEquals("RelaxationMediaNotificationAction" to mapOf("action" to name), host.events.last())
        }
        assertEquals("a press does not stop the notification", 1, notifications.size)
    }

    @Test
    fun stopRemovesTheNotificationAndStopsTheService() {
        // A second foreground service posts its own notification first, so the last assertion can
        // tell that stop removes only the media one.
        val tracking = Robolectric.buildService(ForegroundTrackingService::class.java).create().startCommand(0, 1)
        val trackingNotification = shadowOf(tracking.get()).lastForegroundNotification
        start()
        assertEquals(listOf("resolve", null), js("RelaxationMediaNotification", "stop", "[]").let { listOf(it.kind, it.value) })
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("the tracking notification stays", listOf(trackingNotification), notifications)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
