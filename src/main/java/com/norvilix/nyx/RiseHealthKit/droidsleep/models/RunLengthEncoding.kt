package com.norvilix.nyx.RiseHealthKit.droidsleep.models

/**
 * Each list is nullable, so readers must handle a missing lengths, startIndices or values.
 */
data class RunLengthEncoding(
    val lengths: List<Int>?,
    val startIndices: List<Int>?,
    val values: List<Boolean>?
)
