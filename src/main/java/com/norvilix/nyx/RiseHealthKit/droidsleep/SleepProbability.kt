package com.norvilix.nyx.RiseHealthKit.droidsleep

/**
 * Maps a probability of sleep by a light and motion level
 */
data class SleepProbability(
    val light: Int,
    val motion: Int,
    val sleepProbability: Double
)
