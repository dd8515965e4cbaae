/*
 * Immutable record pairing a boolean value with start, end and runLength integers.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml

data class WasoEvent(val start: Int, val end: Int, val value: Boolean, val runLength: Int)
