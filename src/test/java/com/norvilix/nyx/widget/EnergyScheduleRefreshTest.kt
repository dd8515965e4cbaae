/*
 * Tests the energy-schedule widget's refresh path using helpers from WidgetTestSupport. An update
 * broadcast to EnergyScheduleWidgetReceiver leads to one /widget request to BackendStandIn. The
 * answer is stored in shared prefs as the latest curve, sleep need and sleep debt, and the widget
 * texts then show it. A refused connection or an unparsable body leaves the stored curve unchanged
 * and records one attempt under the "widget_softsleep" back-off, which keeps a second call inside
 * the window from sending. The last test follows the installed-widget list through enable and
 * disable broadcasts.
 */
package com.norvilix.nyx.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import backend.standin.BackendStandIn
import com.facebook.react.ReactApplication
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.norvilix.nyx.utilities.ExponentialBackoff
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleInfo
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleWidgetReceiver
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.DateFormatter
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepNeed
import com.norvilix.nyx.widget.models.ZoneKey
import java.net.ServerSocket
import java.net.URL
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The receiver, the backend fetch behind it and the installed-widget flag. */
@RunWith(RobolectricTestRunner::class)
class EnergyScheduleRefreshTest : WidgetTestSupport() {
    private val receiver = ComponentName(app, EnergyScheduleWidgetReceiver::class.java)

    private fun broadcast(action: String) {
        // The explicit component sends the intent only to this receiver, with widget id 1; idle
        // then lets onReceive and the work it posts run.
        app.sendBroadcast(Intent(action).setComponent(receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        idle()
    }

    @Test
    fun updateBroadcastStoresTheBackendDayAndTheWidgetShowsIt() {
        atLocalTime(10, 30) // outside 20:00-03:00, inside the stand-in's morning peak (09:00-12:00)
        logIn()
        val backend = BackendStandIn.start()
        try {
            broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            // The loop polls every 20 ms until the repository holds an Available schedule with a
            // curve, and fails after 30 s.
            val end = System.currentTimeMillis() + 30_000
            while ((repo.currentEnergySchedule.value as? EnergyScheduleInfo.Available)?.curve == null) {
                assertTrue("no refresh within 30 s", System.currentTimeMillis() < end)
                idle(); Thread.sleep(20)
            }
        } finally {
            // Stopped in finally so that a timeout still shuts the server down before the
            // assertion fails.
            backend.stop()
        }
        assertEquals(listOf("/widget"), backend.requests.map { it.path })
        // single() also asserts that the stored curve has exactly one morning-peak zone.
        val peak = repo.sharedPrefsUtil.readObject("latest_curve", CircadianCurve::class.java)!!
            .zones.single { it.key == ZoneKey.morning_peak }
        assertEquals(SleepNeed(480), repo.sharedPrefsUtil.readObject("sleep_need", SleepNeed::class.java))
        assertEquals("nothing slept: the debt grew by the whole need", 480,
            repo.sharedPrefsUtil.readObject("sleep_debt", SleepDebt::class.java)!!.deltaMinutes)
        // The first two widget texts are the zone label and the end time of that same stored zone.
        assertEquals(listOf("Morning peak", "until " + DateFormatter.timeString(peak.toDate)), texts().take(2))
    }

    @Test
    fun failedFetchKeepsTheStoredDayAndBacksOff() {
        atLocalTime(10, 30)
        logIn()
        // The stored curve is dated 1970-01-01, so it cannot be mistaken for anything a fetch
        // would store.
        val stale = curve(zone(ZoneKey.bedtime_window, 0, 3_600_000), sleepDate = "1970-01-01")
        repo.sharedPrefsUtil.writeObject("latest_curve", stale)
        // Binds an ephemeral loopback port and closes it at once, so connections to that port are
        // refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        var calls = 0
        val refuse: ((Request) -> Request) -> ((Request) -> Request) = { next ->
            { request -> calls++; request.url = URL("http", "127.0.0.1", closedPort, request.url.path); next(request) }
        }
        FuelManager.instance.addRequestInterceptor(refuse)
        try {
            work { repo.updateEnergySchedule(false) }
            work { repo.updateEnergySchedule(false) } // inside the back-off: no second request
        } finally {
            FuelManager.instance.removeRequestInterceptor(refuse)
        }
        // One call shows the back-off stopped the second update before it sent anything.
        assertEquals(1, calls)
        assertEquals(stale, repo.sharedPrefsUtil.readObject("latest_curve", CircadianCurve::class.java))
        // Reads the attempt count and next-allowed date stored under "widget_softsleep".
        val backoff = ExponentialBackoff("widget_softsleep", 5, repo.sharedPrefsUtil)
        assertEquals(1, backoff.previousAttempts())
        // After the failure, the next allowed attempt lies in the future.
        assertTrue(backoff.currentBackoffDate().after(Date()))
    }

    @Test
    fun unparsableAnswerCountsAsAFailedFetch() {
        atLocalTime(10, 30)
        logIn()
        val backend = BackendStandIn.start()
        val garble: ((Request, Response) -> Response) -> ((Request, Response) -> Response) = { next ->
            { request, response -> next(request, response.copy(body = DefaultBody.from({ "<html>".byteInputStream() }, null))) }
        }
        FuelManager.instance.addResponseInterceptor(garble)
        try {
            work { repo.updateEnergySchedule(false) }
        } finally {
            FuelManager.instance.removeResponseInterceptor(garble)
            backend.stop()
        }
        // The request still reached the server; the failure comes from the unreadable answer.
        assertEquals(listOf("/widget"), backend.requests.map { it.path })
        // The parse failure is recorded as one back-off attempt, just like the refused connection.
        assertEquals(1, ExponentialBackoff("widget_softsleep", 5, repo.sharedPrefsUtil).previousAttempts())
    }

    @Test
    fun installedWidgetsReportSystemSmallWhileEnabled() {
        val host = (app as ReactApplication).reactNativeHost
        // The answer is a one-element list holding the array of installed widget families.
        fun installed() = host.invoke("RiseHealthKit", "getInstalledWidgets", "[]").await { idle() }.value
        assertEquals(listOf(emptyList<Any>()), installed())
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // Enabling adds a single systemSmall entry, and the disable broadcast empties the list
        // again.
        assertEquals(listOf(listOf(mapOf("family" to "systemSmall"))), installed())
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(listOf(emptyList<Any>()), installed())
    }
}
