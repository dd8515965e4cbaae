// Stand-in for the data types of Google Fit (com.google.android.gms:play-services-fitness), which
// no Maven repository serves: only the members the app calls. Points carry real times and values.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

/**
 * A Fit data type; readScope is the OAuth scope a user grants to read it.
 */
class DataType private constructor(val name: String, internal val readScope: String) {
    companion object {
        private const val ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read"
        private const val SLEEP_READ = "https://www.googleapis.com/auth/fitness.sleep.read"

        val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", ACTIVITY_READ)
        // Step deltas aggregate into the same type.
        val AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA
        val TYPE_ACTIVITY_SEGMENT = DataType("com.google.activity.segment", ACTIVITY_READ)
        val TYPE_SLEEP_SEGMENT = DataType("com.google.sleep.segment", SLEEP_READ)
    }

    override fun toString(): String = name
}

class Field private constructor(val name: String) {
    companion object {
        val FIELD_STEPS = Field("steps")
        val FIELD_SLEEP_SEGMENT_TYPE = Field("sleep_segment_type")
    }
}

class Value internal constructor(private val value: Int) {
    fun asInt(): Int = value
}

class DataPoint internal constructor(
    private val startMillis: Long,
    private val endMillis: Long,
    private val values: Map<Field, Int>
) {
    fun getStartTime(unit: TimeUnit): Long = unit.convert(startMillis, TimeUnit.MILLISECONDS)

    fun getEndTime(unit: TimeUnit): Long = unit.convert(endMillis, TimeUnit.MILLISECONDS)

    fun getValue(field: Field): Value =
        Value(values[field] ?: throw IllegalArgumentException("${field.name} not set on this data point"))
}

class DataSet internal constructor(val dataType: DataType, val dataPoints: List<DataPoint>)

class Bucket internal constructor(val dataSets: List<DataSet>)

/**
 * A session (here a sleep) written by the app appPackageName.
 */
class Session internal constructor(
    private val startMillis: Long,
    private val endMillis: Long,
    val appPackageName: String?
) {
    fun getStartTime(unit: TimeUnit): Long = unit.convert(startMillis, TimeUnit.MILLISECONDS)

    fun getEndTime(unit: TimeUnit): Long = unit.convert(endMillis, TimeUnit.MILLISECONDS)
}

class Subscription internal constructor(val dataType: DataType)
