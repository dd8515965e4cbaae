/*
 * Models one span of the day as a Zone bounded by from and to, which are read as epoch
 * milliseconds when wrapped in Date. Most derived values switch on key with no else branch, so
 * adding a ZoneKey makes the compiler demand a case in zoneKind, config, drawable, showNextUp,
 * isDetailsSupported and text. The time helpers build Dates from the bounds, format them through
 * DateFormatter, and compute remaining minutes, elapsed fraction and whether a date falls inside
 * the span. times and timesShort return the end before the start, so callers must destructure them
 * as (end, start), as time does.
 */
package com.norvilix.nyx.widget.models

import androidx.annotation.StringRes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norvilix.nyx.R
import java.util.Date

data class Zone(
    val levelFrom: Int,
    val levelTo: Int,
    val key: ZoneKey,
    val label: String?,
    val from: Long,
    val to: Long,
    val appearInLegend: Boolean,
    val duration: Int?,
    val comparison: Comparison?
) {
    /**
     * Both halves of the config pair are drawn from these values.
     */
    enum class ViewConfiguration {
        zoneWithTimer,
        zoneWindow,
        nextUp,
        sleepDebt,
        timeWindow,
        change
    }

    /**
     * Groups the ten keys into four kinds; each key belongs to exactly one group.
     */
    val zoneKind : ZoneKind
        get() {
            return when (key) {
                // Dips
                ZoneKey.sleep_inertia, ZoneKey.midday_dip, ZoneKey.bedtime_window -> {
                    ZoneKind.dip
                }

                // Peaks
                ZoneKey.transition_morning_peak, ZoneKey.morning_peak, ZoneKey.afternoon_peak -> {
                    ZoneKind.peak
                }

                // Ramp Up
                ZoneKey.morning_peak_ramp_up, ZoneKey.afternoon_peak_ramp_up -> {
                    ZoneKind.rampUp
                }

                // Ramp Down
                ZoneKey.morning_ramp_down, ZoneKey.transition_late_day_ramp_down, ZoneKey.late_day_ramp_down -> {
                    ZoneKind.rampDown
                }
            }
        }

    /**
     * Keys whose first entry is nextUp are exactly the keys for which showNextUp is true, and all
     * of them pair it with timeWindow, so these two mappings must be kept in step when a key is
     * added or moved.
     */
    val config: Pair<ViewConfiguration, ViewConfiguration> get() = when (key) {
        // Dips
        ZoneKey.sleep_inertia -> {
            ViewConfiguration.zoneWithTimer to ViewConfiguration.sleepDebt
        }

        // Peaks
        ZoneKey.transition_morning_peak -> {
            ViewConfiguration.nextUp to ViewConfiguration.timeWindow
        }

        ZoneKey.morning_peak -> {
            ViewConfiguration.zoneWithTimer to ViewConfiguration.change
        }

        // Ramp Up
        ZoneKey.morning_peak_ramp_up -> {
            ViewConfiguration.nextUp to ViewConfiguration.timeWindow
        }

        // Ramp Down
        ZoneKey.morning_ramp_down -> {
            ViewConfiguration.nextUp to ViewConfiguration.timeWindow
        }

        // Dips
        ZoneKey.midday_dip -> {
            ViewConfiguration.zoneWithTimer to ViewConfiguration.change
        }

        // Ramp Up
        ZoneKey.afternoon_peak_ramp_up -> {
            ViewConfiguration.nextUp to ViewConfiguration.timeWindow
        }

        // Peaks
        ZoneKey.afternoon_peak -> {
            ViewConfiguration.zoneWithTimer to ViewConfiguration.sleepDebt
        }

        // Ramp Down
        ZoneKey.transition_late_day_ramp_down -> {
            ViewConfiguration.nextUp to ViewConfiguration.timeWindow
        }

        ZoneKey.late_day_ramp_down -> {
            ViewConfiguration.zoneWithTimer to ViewConfiguration.sleepDebt
        }

        // Dips
        ZoneKey.bedtime_window -> {
            ViewConfiguration.zoneWindow to ViewConfiguration.change
        }
    }

    /**
     * transition_morning_peak reuses the morning_peak_ramp_up drawable, and bedtime_window maps to
     * night_stars.
     */
    val drawable: Int get() = when (key) {
        // Dips
        ZoneKey.sleep_inertia -> R.drawable.sleep_inertia

        // Peaks
        ZoneKey.transition_morning_peak -> R.drawable.morning_peak_ramp_up
        ZoneKey.morning_peak -> R.drawable.morning_peak

        // Ramp Up
        ZoneKey.morning_peak_ramp_up -> R.drawable.morning_peak_ramp_up

        // Ramp Down
        ZoneKey.morning_ramp_down -> R.drawable.morning_ramp_down

        // Dips
        ZoneKey.midday_dip -> R.drawable.midday_dip

        // Ramp Up
        ZoneKey.afternoon_peak_ramp_up -> R.drawable.afternoon_peak_ramp_up
        // Peaks
        ZoneKey.afternoon_peak -> R.drawable.afternoon_peak

        // Ramp Down
        ZoneKey.transition_late_day_ramp_down -> R.drawable.transition_late_day_ramp_down
        ZoneKey.late_day_ramp_down -> R.drawable.late_day_ramp_down

        // Dips
        ZoneKey.bedtime_window -> R.drawable.night_stars
    }

    /**
     * Only the two late-evening keys get an extra image; all others return null.
     */
    val image: Int? get() = when (key) {
        ZoneKey.late_day_ramp_down -> R.drawable.moon
        ZoneKey.bedtime_window -> R.drawable.moon_with_glow
        else -> null
    }

    /**
     * Offset of that extra image: 50.dp for late_day_ramp_down, while bedtime_window and every
     * other key get 0.dp.
     */
    val imageBottom: Dp get() = when (key) {
        ZoneKey.late_day_ramp_down -> 50.dp
        ZoneKey.bedtime_window -> 0.dp
        else -> 0.dp
    }

    /**
     * True for exactly the five keys where isDetailsSupported is false, so each key either shows
     * next-up or supports details.
     */
    val showNextUp: Boolean get() = when (key) {
        // Dips
        ZoneKey.sleep_inertia -> false

        // Peaks
        ZoneKey.transition_morning_peak -> true
        ZoneKey.morning_peak -> false

        // Ramp Up
        ZoneKey.morning_peak_ramp_up -> true

        // Ramp Down
        ZoneKey.morning_ramp_down -> true

        // Dips
        ZoneKey.midday_dip -> false

        // Ramp Up
        ZoneKey.afternoon_peak_ramp_up -> true
        // Peaks
        ZoneKey.afternoon_peak -> false

        // Ramp Down
        ZoneKey.transition_late_day_ramp_down -> true
        ZoneKey.late_day_ramp_down -> false

        // Dips
        ZoneKey.bedtime_window -> false
    }

    /**
     * A new Date is built on every access, so callers can change it without affecting the Zone.
     */
    val fromDate: Date get() {
        return Date(from)
    }

    val toDate: Date get() {
        return Date(to)
    }

    /**
     * times() returns (to, from), so the result reads start-end.
     */
    fun time(): String {
        val (end, start) = times()
        // If timeString gives 9:00 for from and 10:30 for to, this returns "9:00-10:30".
        return "$start-$end"
    }

    /**
     * True for exactly the keys whose text is non-null.
     */
    fun isDetailsSupported() = when (key) {
        // Dips
        ZoneKey.sleep_inertia -> true

        // Peaks
        ZoneKey.transition_morning_peak -> false
        ZoneKey.morning_peak -> true

        // Ramp Up
        ZoneKey.morning_peak_ramp_up -> false

        // Ramp Down
        ZoneKey.morning_ramp_down -> false

        // Dips
        ZoneKey.midday_dip -> true

        // Ramp Up
        ZoneKey.afternoon_peak_ramp_up -> false
        // Peaks
        ZoneKey.afternoon_peak -> true

        // Ramp Down
        ZoneKey.transition_late_day_ramp_down -> false
        ZoneKey.late_day_ramp_down -> true

        // Dips
        ZoneKey.bedtime_window -> true
    }

    /**
     * Both times are cut to whole seconds before the minutes are divided out, e.g. to 5,400,000 ms
     * after now gives 5400 s and then 90 minutes; once now passes to the value turns negative, and
     * any gap under a minute gives 0.
     */
    fun timeRemainingAsHrsMin(now: Date = Date()): String {
        val nowSeconds = (now.time / 1000)
        val diffMinutes = ((this.to / 1000) - nowSeconds) / 60

        return asHrsMin(diffMinutes.toInt())
    }

    /**
     * Returns a fraction, not a percentage: with from 0, to 3,600,000 and date 900,000 ms it gives
     * 900 / 3600 = 0.25. It is not clamped, so it goes below 0 before from and above 1 after to.
     * If from and to fall in the same second, the division by zero yields NaN or Infinity.
     */
    fun percentageComplete(date: Date = Date()): Double {
        val dateSeconds = (date.time / 1000)
        val end = (to / 1000)
        val start = (from / 1000)
        return ((dateSeconds - start).toDouble() / (end - start))
    }

    fun times(): Pair<String, String> {
        // The local from and to shadow the Long properties, but each initializer still reads the
        // property, because a local is not in scope inside its own initializer.
        val from = Date(from)
        val to = Date(to)
        val fromString = DateFormatter.timeString(from)
        val toString = DateFormatter.timeString(to)

        return toString to fromString
    }

    /**
     * Same (end, start) order as times, but formatted with shortTimeString.
     */
    fun timesShort(): Pair<String, String> {
        val from = fromDate
        val to = toDate
        val fromString = DateFormatter.shortTimeString(from)
        val toString = DateFormatter.shortTimeString(to)

        return toString to fromString
    }

    fun isInZone(date: Date): Boolean {
        // The date is cut down to a whole second, and the span is half-open [from, to). With from
        // 1000 and to 2000, a date of 1999 ms becomes 1000 and counts as inside, while 2000 does
        // not.
        val dateMs = (date.time / 1000) * 1000
        return (dateMs < to) && (from <= dateMs)
    }

    @StringRes
    fun text(): Int? = text

    /**
     * Null for the keys that show next-up instead of a titled zone.
     */
    @get:StringRes
    val text: Int?
        get() = when (key) {
            // Dips
            ZoneKey.sleep_inertia -> R.string.app_widget_energy_schedule_title_sleep_inertia
            // Peaks
            ZoneKey.transition_morning_peak -> null
            ZoneKey.morning_peak -> R.string.app_widget_energy_schedule_title_morning_peak
            // Ramp Up
            ZoneKey.morning_peak_ramp_up -> null
            // Ramp Down
            ZoneKey.morning_ramp_down -> null
            // Dips
            ZoneKey.midday_dip -> R.string.app_widget_energy_schedule_title_midday_dip
            // Ramp Up
            ZoneKey.afternoon_peak_ramp_up -> null
            // Peaks
            ZoneKey.afternoon_peak -> R.string.app_widget_energy_schedule_title_afternoon_peak
            // Ramp Down
            ZoneKey.transition_late_day_ramp_down -> null
            ZoneKey.late_day_ramp_down -> R.string.app_widget_energy_schedule_title_late_day_ramp_down
            // Dips
            ZoneKey.bedtime_window -> R.string.app_widget_energy_schedule_title_bedtime_window
        }
}
