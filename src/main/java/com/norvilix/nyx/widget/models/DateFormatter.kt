package com.norvilix.nyx.widget.models

import com.norvilix.nyx.RiseHealthKit.toHoursAndMinutes
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Clock times in the device's time zone, e.g. "9:30 AM"; the short form drops the AM/PM marker.
 */
object DateFormatter {
  fun timeString(date: Date): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(date)

  fun shortTimeString(date: Date): String = SimpleDateFormat("h:mm", Locale.getDefault()).format(date)
}

/**
 * Minutes as hours and minutes, e.g. 90 gives "1h 30m" and 20 gives "20m".
 */
fun asHrsMin(minutes: Int): String = (minutes * 60 * 1000L).toHoursAndMinutes()

/**
 * True when date lies more than buffer milliseconds after now.
 */
fun isInTheFuture(date: Date, buffer: Long): Boolean = date.time > Date().time + buffer
