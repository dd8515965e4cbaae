/*
 * Holds one detected sleep span in epoch milliseconds with a version tag. It converts the span
 * into React Native bridge maps and arrays with dates as text and duration in minutes. Equality
 * allows start and end to differ by up to 1000 ms, so two detections of the same span compare
 * equal.
 */
package com.norvilix.nyx.RiseHealthKit.legacysoftsleep

import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import java.util.concurrent.TimeUnit

class SoftSleep(val startDate: Long,
                val endDate: Long,
                val version: String) {
    companion object Factory {
        /**
         * Each SoftSleep becomes one map, kept in list order.
         */
        fun toNativeArray(softSleeps: List<SoftSleep>): WritableNativeArray {
            val writableNativeArray = WritableNativeArray()
            softSleeps.forEach { softSleep ->
                if (softSleep != null) {
                    writableNativeArray.pushMap(softSleep.toNativeMap())
                }
            }
            return writableNativeArray
        }
    }

    fun duration(): Int {
        // Whole minutes, truncated: 119999 ms gives 1.
        return TimeUnit.MILLISECONDS.toMinutes(endDate - startDate).toInt()
    }

    fun toNativeMap(): WritableNativeMap {
        val sleep = WritableNativeMap()
        sleep.putString("startDate", LongToDescriptionString(startDate))
        sleep.putString("endDate", LongToDescriptionString(endDate))
        sleep.putInt("duration", duration())
        sleep.putString("version", version)
        return sleep
    }

    override fun toString(): String {
        return "SoftSleep [startDate: ${LongToDescriptionString(startDate)}, endDate: ${LongToDescriptionString(endDate)}, duration: ${duration()}, version: $version]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SoftSleep

        // Each boundary may differ by at most 1000 ms inclusive; 10000 and 11000 match, but 10000
        // and 11001 do not.
        if (!areTimestampsWithinASecond(startDate, other.startDate)) return false
        if (!areTimestampsWithinASecond(endDate, other.endDate)) return false
        // Spans are equal only if the version also matches.
        if (version != other.version) return false

        return true
    }

    private fun areTimestampsWithinASecond(timestamp1: Long, timestamp2: Long): Boolean {
        return Math.abs(timestamp1 - timestamp2) <= 1000
    }

    override fun hashCode(): Int {
        // Only the version, since equals lets the timestamps differ by up to a second.
        return version.hashCode()
    }

}
