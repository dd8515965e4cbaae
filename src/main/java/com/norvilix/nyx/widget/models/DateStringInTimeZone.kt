package com.norvilix.nyx.widget.models

import com.norvilix.nyx.RiseHealthKit.LongToDateString
import java.util.Date

/**
 * yyyy-MM-dd of the date in the device's time zone, the form of the backend's sleepDate.
 */
fun dateStringInTimeZone(date: Date): String = LongToDateString(date.time)
