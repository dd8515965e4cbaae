package com.norvilix.nyx.RiseHealthKit.droidsleep.models

/**
 * Each list is nullable, so readers must handle a missing rl, sp or value.
 */
data class RunLengthEncoding(
    val rl: List<Int>?,
    val sp: List<Int>?,
    val value: List<Boolean>?
)
