/*
 * Covers which zone holds or comes next, the span after the bedtime window, how a comparison
 * becomes text and which sleep-debt delta loads, each on zones at fixed hours.
 */
package com.norvilix.nyx.widget

import com.norvilix.nyx.widget.models.Comparison
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepDebtDelta
import com.norvilix.nyx.widget.models.ZoneKey
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the widget's choices rest on, on made-up curves. */
@RunWith(RobolectricTestRunner::class)
class WidgetModelsTest : WidgetTestSupport() {
    /**
     * One hour in ms; the zones of day sit at 07–08, 09–12 and 21–22 h after the epoch, all long
     * past.
     */
    private val h = 3_600_000L
    private val day = curve(
        zone(ZoneKey.sleep_inertia, 7 * h, 8 * h),
        zone(ZoneKey.morning_peak, 9 * h, 12 * h),
        zone(ZoneKey.bedtime_window, 21 * h, 22 * h)
    )

    @Test
    fun currentZoneIsHalfOpen() {
        // A zone holds from its start, inclusive, to its end, exclusive: 1 ms before 7 h gives
        // null, and so does 8 h.
        assertNull(day.currentZone(Date(7 * h - 1)))
        assertEquals(ZoneKey.sleep_inertia, day.currentZone(Date(7 * h))?.key)
        assertEquals(ZoneKey.sleep_inertia, day.currentZone(Date(8 * h - 1))?.key)
        assertNull(day.currentZone(Date(8 * h))) // between zones
        assertEquals(ZoneKey.morning_peak, day.nextUpZone(Date(7 * h))?.key)
        assertNull(day.nextUpZone(Date(21 * h))) // last zone
        val now = System.currentTimeMillis()
        assertTrue(curve(zone(ZoneKey.morning_peak, now, now + 24 * h)).hasDataInTheFuture())
        assertFalse(day.hasDataInTheFuture())
    }

    @Test
    fun afterBedtimeWindowIsTheSixHoursAfterItsEnd() {
        assertFalse(day.isAfterBedtimeWindow(Date(22 * h - 1)))
        // The span after the window starts at its end, 22 h, and stops before 22 + 6 = 28 h; the
        // hour-after check holds at 22 h but not at 23 h.
        assertTrue(day.isAfterBedtimeWindow(Date(22 * h)) && day.isAnHourAfterBedtime(Date(22 * h)))
        assertTrue(day.isAfterBedtimeWindow(Date(23 * h)) && !day.isAnHourAfterBedtime(Date(23 * h)))
        assertFalse(day.isAfterBedtimeWindow(Date(28 * h)))
        assertFalse(curve(zone(ZoneKey.midday_dip, 0, h)).isAfterBedtimeWindow(Date(2 * h)))
    }

    @Test
    fun comparisonTextPrefersDurationAndIgnoresUnderFiveMinutes() {
        // A duration change of 65 becomes "1h 5m longer" and wins over the timing change of 30.
        assertEquals("1h 5m longer", Comparison(0.0, 0.0, 30, 65, 0).text())
        // The duration change of 4 is under five minutes, so the timing change of -20 is used
        // instead.
        assertEquals("20m earlier", Comparison(0.0, 0.0, -20, 4, 0).text())
        assertEquals("5m later", Comparison(0.0, 0.0, 5, -4, 0).text())
        // Both changes under five minutes give no text.
        assertNull(Comparison(0.0, 0.0, -4, 4, 0).text())
    }

    @Test
    fun sleepDebtDeltaOfTheSameDayWinsOverTheDebtsOwn() {
        val prefs = repo.sharedPrefsUtil
        assertNull(SleepDebtDelta.load("2024-05-01", prefs))
        prefs.writeObject("sleep_debt", SleepDebt(450, 0.7, null, "2024-05-01", Date(), -30))
        // The debt's own delta counts only when its sleep date matches the one asked for.
        assertEquals(-30, SleepDebtDelta.load("2024-05-01", prefs)?.deltaMinutes)
        assertNull(SleepDebtDelta.load("2024-05-02", prefs))
        val today = day.sleepDate
        prefs.writeObject("sleep_debt", SleepDebt(450, 0.7, null, today, Date(), null))
        // A same-day debt with no delta of its own gives null.
        assertNull(SleepDebtDelta.load(today, prefs))
        prefs.writeObject("sleep_debt_delta", SleepDebtDelta(today, 45, Date()))
        assertEquals(45, SleepDebtDelta.load(today, prefs)?.deltaMinutes)
        prefs.writeObject("sleep_debt_delta", SleepDebtDelta(today, 45, Date(0)))
        assertNull(SleepDebtDelta.load(today, prefs)) // pushed on another day
    }
}
