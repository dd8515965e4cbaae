/*
 * Models one sleep-debt reading and turns it into display values: debt minutes as hours with one
 * decimal, energy potential as a rounded percentage, and debt as a four-level status. The Int
 * extensions asHrs and asDelta do the number formatting with an English locale, so the decimal
 * point does not depend on the device.
 */
package com.norvilix.nyx.widget.models

import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

data class SleepDebt (
        val debtMinutes : Int,
        val energyPotential: Double,
        val lowStreak : Int?,
        val sleepDate: String,

        var pushDate: Date,
        var deltaMinutes : Int?
){
    fun asHrs() = debtMinutes.asHrs("hrs")
    fun onlyHrs() = debtMinutes.asHrs("")
    /**
     * Rounds to the nearest whole percent, so 0.876 becomes 88.
     */
    fun asPotentialPercentage(): Int {
        return (energyPotential * 100).roundToInt()
    }

    /**
     * Only zero debt is SUPERR; 1..300 is GREAT, 301..720 is OKAY, and anything above 720 or below
     * zero falls through to HIGH.
     */
    fun getDebtStatus() : DebtStatus {
        if (debtMinutes == 0) {
            return DebtStatus.SUPERR
        } else if (debtMinutes in 0..300) {
            return DebtStatus.GREAT
        } else if (debtMinutes in 301..720) {
            return DebtStatus.OKAY
        } else {
            return DebtStatus.HIGH
        }
    }

    enum class DebtStatus {
        HIGH,
        OKAY,
        GREAT,
        SUPERR
    }

    companion object {
        val DEBT_STATUS_SUPERR = DebtStatus.SUPERR
        val DEBT_STATUS_GREAT = DebtStatus.GREAT
        val DEBT_STATUS_OKAY = DebtStatus.OKAY
        val DEBT_STATUS_HIGH = DebtStatus.HIGH
    }
}

/**
 * Only positive values get a "+": 90 gives "+1.5", -30 gives "-0.5" from the format itself, and 0
 * stays "0.0".
 */
fun Int.asDelta(): String {
    val deltaString = this.asHrs("")
    if(this > 0)
        return "+$deltaString"
    return deltaString
}


/**
 * Divides by 60.0 before formatting, so 90 with "hrs" gives "1.5 hrs", and an empty abbr leaves
 * out the unit.
 */
fun Int.asHrs(abbr: String): String {
    val hours = this / 60.0
    if (abbr.isNotEmpty())
        return "%.1f %s".format(Locale.ENGLISH, hours, abbr)
    return "%.1f".format(Locale.ENGLISH, hours)
}
