package com.norvilix.nyx.utilities

import java.util.Date
import kotlin.math.min

/**
 * Back-off after failed attempts, kept in shared prefs under name: after n failures the next
 * attempt waits 2^min(n, maxExponent) minutes (2, 4, 8, ... up to 2^maxExponent).
 */
class ExponentialBackoff(
    private val name: String,
    private val maxExponent: Int,
    private val sharedPrefsUtil: SharedPrefsUtil
) {
    private data class State(val attempts: Int, val backoffUntil: Long)

    private fun state() = sharedPrefsUtil.readObject(name, State::class.java) ?: State(0, 0)

    fun previousAttempts(): Int = state().attempts

    /**
     * The end of the current back-off; a date in the past (1970) when nothing has failed.
     */
    fun currentBackoffDate(): Date = Date(state().backoffUntil)

    fun recordFailure() {
        val attempts = previousAttempts() + 1
        val delayMs = (1L shl min(attempts, maxExponent)) * 60 * 1000
        sharedPrefsUtil.writeObject(name, State(attempts, Date().time + delayMs))
    }

    fun reset() {
        sharedPrefsUtil.writeObject(name, State(0, 0))
    }
}
