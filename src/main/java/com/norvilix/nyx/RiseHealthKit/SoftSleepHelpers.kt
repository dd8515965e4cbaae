package com.norvilix.nyx.RiseHealthKit

import com.facebook.react.bridge.WritableNativeArray

/**
 * True when the time falls on today's date in the default time zone.
 */
fun isToday(time: Long): Boolean = LongToDateString(time) == LongToDateString(System.currentTimeMillis())

fun List<String>.toReadableArray(): WritableNativeArray {
    val writableNativeArray = WritableNativeArray()
    forEach { writableNativeArray.pushString(it) }
    return writableNativeArray
}
