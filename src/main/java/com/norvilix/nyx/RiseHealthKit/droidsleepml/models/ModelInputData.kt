/*
 * Holds one timestamped sample of motion, light, step, screen and battery readings, each of which
 * is optional and defaults to null.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml.models

import java.time.Instant

/**
 * Missing-data flags are integers stored in fields separate from the readings they describe.
 */
data class ModelInputData(
    val timestamp: Instant,
    val motion: Double? = null,

    val light: Double? = null,
    val steps: Double? = null,

    val screenOn:  Int? = null,
    val batteryLevel:  Double? = null,
    val batteryUnplugged:  Int? = null,

    val motionMissing: Int?= null,
    val stepsMissing: Int?= null,
    val screenMissing: Int?= null,
    val batteryMissing: Int?= null
)
