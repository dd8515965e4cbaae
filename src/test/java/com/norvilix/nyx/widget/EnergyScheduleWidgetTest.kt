/*
 * Checks the texts the energy-schedule widget draws for each stored state. show logs in, writes a
 * curve plus a fixed sleep debt and need to prefs, runs the repo update through work and composes
 * the widget. Tests compare the texts in layout order, and the last one also pushes a sleep-debt
 * delta as JS would.
 */
package com.norvilix.nyx.widget

import com.facebook.react.ReactApplication
import com.norvilix.nyx.R
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleInfo
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.Comparison
import com.norvilix.nyx.widget.models.DateFormatter
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepNeed
import com.norvilix.nyx.widget.models.ZoneKey
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each state the widget draws, from what the repo holds. */
@RunWith(RobolectricTestRunner::class)
class EnergyScheduleWidgetTest : WidgetTestSupport() {
    private val m = 60_000L
    /**
     * A getter, so it reads the clock afresh on each use, and bounds built in one expression may
     * differ by a few ms.
     */
    private val now get() = System.currentTimeMillis()

    /** Stores the day's data as a refresh would, lets the repo pick it up, and draws. */
    private fun show(curve: CircadianCurve): List<String> {
        logIn()
        repo.sharedPrefsUtil.writeObject("latest_curve", curve)
        // 450 minutes shows as "7.5 hrs" and the delta -30 as "  -0.5", given that the debt
        // carries the curve's sleep date.
        repo.sharedPrefsUtil.writeObject("sleep_debt", SleepDebt(450, 0.76, 2, curve.sleepDate, Date(), -30))
        repo.sharedPrefsUtil.writeObject("sleep_need", SleepNeed(480))
        work { repo.updateEnergySchedule(false) }
        return texts()
    }

    @Test
    fun loadingUntilAnythingIsStored() {
        logIn()
        assertEquals(listOf("Loading…", "Refresh"), texts())
    }

    @Test
    fun loggedOutFallsBackWithRefresh() {
        assertEquals(listOf("RISE", "Refresh"), texts())
    }

    @Test
    fun zoneViewDrawsEachConfiguration() {
        // sleep inertia: timer header, sleep-debt footer (delta from the stored debt)
        val end = now + 50 * m + 30_000
        assertEquals(
            listOf("Sleep inertia", "until " + DateFormatter.timeString(Date(end)), "50m", "Sleep debt", "7.5 hrs", "  -0.5"),
            show(curve(zone(ZoneKey.sleep_inertia, now - 10 * m, end)))
        )
        // ramp-up: next up names the next zone; footer is that zone's window
        val peak = zone(ZoneKey.morning_peak, now + 20 * m, now + 140 * m)
        assertEquals(
            listOf("Next up: Morning peak", peak.time()),
            show(curve(zone(ZoneKey.morning_peak_ramp_up, now - 20 * m, now + 20 * m), peak))
        )
        // bedtime window: window header, change footer
        val bed = zone(ZoneKey.bedtime_window, now - 10 * m, now + 50 * m, Comparison(22.5, 21.5, 0, -10, 60))
        assertEquals(
            listOf("Bedtime window", bed.time(), "10m shorter", "compared with before"),
            show(curve(bed))
        )
    }

    @Test
    fun groggyBetweenZonesThenIdealWakeUpAfterTheBedtimeWindow() {
        // Inertia has ended and the bedtime window is an hour off, so no zone holds now.
        assertEquals(
            listOf("You may feel groggy right now", "Refresh"),
            show(curve(zone(ZoneKey.sleep_inertia, now - 90 * m, now - 30 * m),
                zone(ZoneKey.bedtime_window, now + 60 * m, now + 120 * m)))
        )
        // The window ended an hour ago, inside the six hours after it, so the ideal wake-up view
        // shows.
        val texts = show(curve(zone(ZoneKey.bedtime_window, now - 120 * m, now - 60 * m)))
        val date = (repo.currentEnergySchedule.value as EnergyScheduleInfo.Available).date
        assertEquals(
            listOf("Ideal wake-up", DateFormatter.timeString(SleepNeed(480).idealWakeUp(date)), "Sleep need: 8.0 hrs"),
            texts
        )
    }

    @Test
    fun sleepDebtRowShowsTheDeltaSetFromJs() {
        val host = (app as ReactApplication).reactNativeHost
        host.invoke("RiseHealthKit", "setSleepDebtDelta", "[0.5]").await { idle() }
        // The stored debt carries -30, yet the row shows the +0.5 pushed from JS for the same day.
        show(curve(zone(ZoneKey.afternoon_peak, now - 10 * m, now + 50 * m)))
        val row = drawn().takeLast(2)
        assertEquals(listOf("7.5 hrs", "  +0.5"), row.map { it.text.toString() })
        assertEquals(app.getColor(R.color.red2), row[1].currentTextColor)
        host.invoke("RiseHealthKit", "setSleepDebtDelta", "[-0.25]").await { idle() }
        // show is not called again, so the new delta appears on the next compose alone; -0.25 is
        // drawn to one decimal as -0.3.
        val drop = drawn().last()
        assertEquals("  -0.3" to app.getColor(R.color.green2), drop.text.toString() to drop.currentTextColor)
    }
}
