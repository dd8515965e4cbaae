package com.norvilix.nyx.RiseHealthKit.droidsleepml.models

/**
 * Any of the three lists may be null, and nothing here checks that their sizes match.
 */
data class RunLengthEncoding(
    val rl: List<Int>?,
    val sp:List<Int>?,
    val value: List<Boolean>?
)
