/*
 * Gives tests the app, its prefs, the Hilt-provided repo and helpers for login, the time zone,
 * zones and curves, and composes the widget into real views. work runs suspend code on another
 * thread while the calling thread drains Robolectric's main looper, so work posted there can
 * finish.
 */
package com.norvilix.nyx.widget

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleRepo
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleWidget
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleWidgetReceiver
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.Comparison
import com.norvilix.nyx.widget.models.PushDate
import com.norvilix.nyx.widget.models.Zone
import com.norvilix.nyx.widget.models.ZoneKey
import com.norvilix.nyx.widget.models.dateStringInTimeZone
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** The app, its repo and prefs, and the widget drawn to real views. */
abstract class WidgetTestSupport {
    protected val app = ApplicationProvider.getApplicationContext<MainApplication>()
    protected val prefs = app.getSharedPreferences("react-native", Context.MODE_PRIVATE)
    protected val repo: EnergyScheduleRepo by lazy {
        EntryPointAccessors.fromApplication(app, EnergyScheduleWidgetReceiver.EnergyScheduleWidgetEntryPoint::class.java)
            .energyScheduleRepo
    }
    /**
     * The zone in effect at construction, put back after each test because atLocalTime changes the
     * JVM-wide default.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun logIn() = prefs.edit().putString("Nyx:PersonId", "42").putString("Nyx:JWTToken", "jwt").commit()

    /** Runs block off the main thread while the main looper keeps turning. */
    protected fun <T> work(block: suspend () -> T): T {
        // runBlocking runs on a pool thread; waiting here with a plain get would leave work posted
        // to the main looper unrun.
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        val end = System.currentTimeMillis() + 60_000
        // Waits up to 60 s, idling every 5 ms; get(0) then throws a timeout if the block is
        // unfinished, or its own failure wrapped in an ExecutionException.
        while (!result.isDone && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
        return result.get(0, TimeUnit.MILLISECONDS)
    }

    /** Moves the device zone so the local clock reads about hour:minute now. */
    protected fun atLocalTime(hour: Int, minute: Int) {
        // For example, at UTC 23:30 with 01:00 wanted: utc = 1410, offset = 60 - 1410 = -1350,
        // which is below -720, so adding 1440 gives 90, that is UTC+01:30.
        val utc = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60
        var offset = hour * 60 + minute - utc
        if (offset < -12 * 60) offset += 24 * 60
        if (offset > 14 * 60) offset -= 24 * 60
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
    }

    /** The text views of the widget as composed for the small size, in layout order. */
    protected fun drawn(): List<TextView> {
        // compose is a suspend call, so it goes through work; 184 dp square is the small size.
        val views = work { EnergyScheduleWidget().compose(app, size = DpSize(184.dp, 184.dp)) }
        fun walk(v: View): List<TextView> = when (v) {
            is TextView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Applying the RemoteViews inflates real views under a FrameLayout parent; walk gathers
        // the TextViews depth-first in child order.
        return walk(views.apply(app, FrameLayout(app)))
    }

    protected fun texts() = drawn().map { it.text.toString() }

    protected fun zone(key: ZoneKey, from: Long, to: Long, comparison: Comparison? = null) =
        Zone(0, 0, key, null, from, to, true, null, comparison)

    /**
     * The sleep-date default is evaluated on each call; the timezone "UTC" and the zero push date
     * are fixed.
     */
    protected fun curve(vararg zones: Zone, sleepDate: String = dateStringInTimeZone(Date())) =
        CircadianCurve(1, "UTC", PushDate(0, 0), zones.toList(), sleepDate, 42)
}
