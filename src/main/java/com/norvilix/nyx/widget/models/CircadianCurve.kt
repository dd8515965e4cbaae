/*
 * Holds one person's circadian curve as a list of zones and answers time queries against it: which
 * zone covers a moment, which zone follows it, and whether a moment falls in a fixed span after
 * the first bedtime_window zone. Lookups compare a seconds-truncated epoch millisecond value
 * against each zone's from and to bounds. The "next" zone is simply the list entry after the first
 * match.
 */
package com.norvilix.nyx.widget.models

import java.util.Calendar
import java.util.Date

/* *
 *
 * Models
 *
 * *
 */

data class CircadianCurve(
  val id: Int,
  val timezone: String,
  val pushDate: PushDate,
  val zones: List<Zone>,
  val sleepDate: String,
  val personID: Int
) {

  /* *
   *
   * Zones set up
   *
   * *
   */

  fun currentZone(d: Date): Zone? {
    // Drops sub-second millis, so 12,345 becomes 12,000. A zone matches when from <= n < to, so a
    // moment equal to to lies outside that zone.
    val n = d.time / 1000 * 1000
    val index = zones.indexOfFirst { it.from <= n && it.to > n }
    if (index != -1) {
      return zones[index]
    }
    return null
  }

  fun nextUpZone(d: Date): Zone? {
    val n = d.time / 1000 * 1000
    val index = zones.indexOfFirst { it.from <= n && it.to > n }
    // Null when d falls in no zone or falls in the last zone.
    if (index != -1 && zones.count() > index + 1) {
      return zones[index + 1]
    }

    return null
  }

  /**
   * Walks forward zone by zone and skips zones whose text() is null. Each search restarts from the
   * skipped zone's fromDate, and the walk returns null once nextUpZone finds nothing.
   */
  fun nextUpNamedZone(d: Date): Zone? {
    var date = d
    var zone = nextUpZone(date)
    while (zone != null) {
      if (zone.text() != null) {
        return zone
      }

      date = zone.fromDate

      zone = nextUpZone(date)
    }
    return null
  }

  fun isAnHourAfterBedtime(d: Date): Boolean {
    val n = d.time / 1000 * 1000
    val zone = zones.firstOrNull { it.key == ZoneKey.bedtime_window }
    // The span is [to, to + 3,600,000 ms). Returns false if no bedtime_window zone exists.
    return zone != null && n >= zone.to && n < zone.to + 3600 * 1000
  }

  fun wakeWindow(sleepNeed: SleepNeed): SleepTime? {
    val zone = zones.firstOrNull { it.key == ZoneKey.bedtime_window }
    if (zone == null) {
      return null
    }

    val end = calculateTime(sleepNeed, zone.toDate)
    val start = calculateTime(sleepNeed, zone.fromDate)

    return SleepTime(end, start)
  }

  private fun calculateTime(sleepNeed: SleepNeed, d: Date): Double {
    val date = sleepNeed.idealWakeUp(d)
    val cal = Calendar.getInstance()
    cal.time = date

    // Gives fractional hours in the default Calendar time zone, so 22:30 gives 22.5.
    return cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE).toDouble().div(60)
  }

  fun isAfterBedtimeWindow(d: Date): Boolean {
    val n = d.time / 1000 * 1000
    val zone = zones.firstOrNull { it.key == ZoneKey.bedtime_window }
    // Six hours is 21,600,000 ms past the zone's end.
    return zone != null && n >= zone.to && n < zone.to + 6 * 60 * 60 * 1000
  }

  fun hasDataInTheFuture(buffer: Long = 0): Boolean {
    // An empty zone list gives false.
    return zones.lastOrNull()?.let {
      isInTheFuture(Date(it.to), buffer)
    } ?: false
  }

  fun sleepBufferEndDate(bufferMinutes: Int = 6 * 60): Date? {
    val bedtimeZone = zones.firstOrNull {
      it.key == ZoneKey.bedtime_window
    } ?: return null

    val cal = Calendar.getInstance()
    cal.time = bedtimeZone.toDate
    cal.add(Calendar.MINUTE, bufferMinutes)

    return cal.time
  }

  fun isCurveValid(currentDate: Date = Date()): Boolean {
    // Valid while sleepDate matches the current date string or, failing that, within six hours
    // after the bedtime window.
    return sleepDate == dateStringInTimeZone(currentDate) || isAfterBedtimeWindow(currentDate)
  }
}
