package com.norvilix.nyx.utilities

import javax.inject.Inject

/**
 * Estimates the value of a qualified trial, relative to an average trial (1.0), from the country
 * and age JS stores. No per-market or per-age figures are held here, so a readable profile gets the
 * average value; a profile that cannot be read gets no estimate (null).
 */
class TrialValueEstimator @Inject constructor() {

    fun estimateTrialValue(country: String, age: String): Double? {
        if (country.isBlank() || age.trim().toIntOrNull() == null) return null
        return AVERAGE_TRIAL_VALUE
    }

    companion object {
        private const val AVERAGE_TRIAL_VALUE = 1.0
    }
}
