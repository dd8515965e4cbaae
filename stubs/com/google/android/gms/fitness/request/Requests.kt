// Stand-in for the read requests of Google Fit (com.google.android.gms:play-services-fitness), which
// no Maven repository serves: only the builder calls the app makes.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

/**
 * Reads dataType aggregated into buckets of bucketMillis over [startMillis, endMillis).
 */
class DataReadRequest private constructor(
    internal val dataType: DataType,
    internal val startMillis: Long,
    internal val endMillis: Long,
    internal val bucketMillis: Long
) {
    class Builder {
        private var dataType: DataType? = null
        private var startMillis = 0L
        private var endMillis = 0L
        private var bucketMillis = 0L

        /**
         * This stub ignores outputDataType and keeps only one input type, so a second call
         * replaces the first; the library records the output type and collects every aggregate
         * added.
         */
        fun aggregate(inputDataType: DataType, outputDataType: DataType): Builder {
            dataType = inputDataType
            return this
        }

        fun setTimeRange(start: Long, end: Long, timeUnit: TimeUnit): Builder {
            startMillis = timeUnit.toMillis(start)
            endMillis = timeUnit.toMillis(end)
            return this
        }

        /**
         * The library rejects a non-positive duration here, but this stub only stores it and
         * leaves the check to build().
         */
        fun bucketByTime(duration: Int, timeUnit: TimeUnit): Builder {
            bucketMillis = timeUnit.toMillis(duration.toLong())
            return this
        }

        fun build(): DataReadRequest {
            val type = checkNotNull(dataType) { "Must add at least one data type" }
            check(endMillis > startMillis) { "Invalid time range" }
            check(bucketMillis > 0) { "Must set a bucket duration" }
            return DataReadRequest(type, startMillis, endMillis, bucketMillis)
        }
    }
}

/**
 * Reads the sessions overlapping [startMillis, endMillis] with the data sets of dataTypes.
 */
class SessionReadRequest private constructor(
    internal val dataTypes: List<DataType>,
    internal val includeSleepSessions: Boolean,
    internal val fromAllApps: Boolean,
    internal val startMillis: Long,
    internal val endMillis: Long
) {
    class Builder {
        private val dataTypes = mutableListOf<DataType>()
        private var includeSleepSessions = false
        private var fromAllApps = false
        private var startMillis = 0L
        private var endMillis = 0L

        fun read(dataType: DataType): Builder {
            dataTypes.add(dataType)
            return this
        }

        fun includeSleepSessions(): Builder {
            includeSleepSessions = true
            return this
        }

        fun readSessionsFromAllApps(): Builder {
            fromAllApps = true
            return this
        }

        fun setTimeInterval(startTime: Long, endTime: Long, timeUnit: TimeUnit): Builder {
            startMillis = timeUnit.toMillis(startTime)
            endMillis = timeUnit.toMillis(endTime)
            return this
        }

        fun build(): SessionReadRequest {
            check(endMillis > startMillis) { "Invalid time range" }
            return SessionReadRequest(dataTypes.toList(), includeSleepSessions, fromAllApps, startMillis, endMillis)
        }
    }
}
