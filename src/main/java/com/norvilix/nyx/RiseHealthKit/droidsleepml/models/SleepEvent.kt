package com.norvilix.nyx.RiseHealthKit.droidsleepml.models

/**
 * One sleep bout as minute indices from 15:00 of the day before sleepDate; end is inclusive.
 */
data class SleepEvent(val start: Int, val end: Int)
