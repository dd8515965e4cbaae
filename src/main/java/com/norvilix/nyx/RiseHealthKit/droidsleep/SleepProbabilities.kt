/*
 * Maps a light level and a motion level, each from 1 to 6, to a fixed sleep probability held in a
 * 36-entry table, and returns 0.0 for any pair the table lacks.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleep

/**
 * Lookup table of sleep probabilities by light and motion level
 */
object SleepProbabilities {
    /**
     * Each light/motion pair from 1 to 6 appears exactly once, so the first match calc finds is
     * the only one; several pairs hold 0.0, which a caller cannot tell apart from a missing pair.
     */
    private val sleepProbabilities = listOf(
        SleepProbability(1, 1, 0.8733642769265183),
        SleepProbability(1, 2, 0.562962962962963),
        SleepProbability(1, 3, 0.4803738317757009),
        SleepProbability(1, 4, 0.2792887029288703),
        SleepProbability(1, 5, 0.11175496688741722),
        SleepProbability(1, 6, 0.05516233266656409),
        SleepProbability(2, 1, 0.2614230506933394),
        SleepProbability(2, 2, 0.046218487394957986),
        SleepProbability(2, 3, 0.08290155440414508),
        SleepProbability(2, 4, 0.07397260273972603),
        SleepProbability(2, 5, 0.023381294964028777),
        SleepProbability(2, 6, 0.019759450171821305),
        SleepProbability(3, 1, 0.06305464736104624),
        SleepProbability(3, 2, 0.025),
        SleepProbability(3, 3, 0.014814814814814815),
        SleepProbability(3, 4, 0.00816326530612245),
        SleepProbability(3, 5, 0.0),
        SleepProbability(3, 6, 0.0036496350364963502),
        SleepProbability(4, 1, 0.03873517786561265),
        SleepProbability(4, 2, 0.0),
        SleepProbability(4, 3, 0.019417475728155338),
        SleepProbability(4, 4, 0.006289308176100629),
        SleepProbability(4, 5, 0.0),
        SleepProbability(4, 6, 0.0009398496240601503),
        SleepProbability(5, 1, 0.09340252038547071),
        SleepProbability(5, 2, 0.0),
        SleepProbability(5, 3, 0.0),
        SleepProbability(5, 4, 0.0),
        SleepProbability(5, 5, 0.0),
        SleepProbability(5, 6, 0.0020714655618850335),
        SleepProbability(6, 1, 0.045714285714285714),
        SleepProbability(6, 2, 0.010638297872340425),
        SleepProbability(6, 3, 0.0),
        SleepProbability(6, 4, 0.0),
        SleepProbability(6, 5, 0.0),
        SleepProbability(6, 6, 0.0035853468433359316)
    )

    /**
     * Scans the list linearly; e.g. calc(2, 1) gives 0.2614..., while calc(0, 3) or calc(7, 1)
     * match nothing and fall back to 0.0.
     */
    fun calc(light: Int, motion: Int): Double {
        val sleepProbability = sleepProbabilities
            .find { it.light == light && it.motion == motion }
        return sleepProbability?.sleepProbability ?: 0.0
    }
}
