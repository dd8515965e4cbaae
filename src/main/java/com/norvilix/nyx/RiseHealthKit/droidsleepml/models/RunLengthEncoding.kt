/*
 * Stores a boolean run-length encoding as three nullable lists: run lengths, start indices and
 * values.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml.models

data class RunLengthEncoding(
    val lengths: List<Int>?,
    val startIndices: List<Int>?,
    val values: List<Boolean>?
)
