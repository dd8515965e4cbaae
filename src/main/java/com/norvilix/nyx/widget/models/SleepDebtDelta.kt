/*
 * Loads the sleep-debt change for one sleep date from shared preferences. It prefers the stored
 * standalone delta when its push date falls on that date. Otherwise it takes the delta saved
 * inside the stored sleep debt and stamps it with the current time. If neither matches, it returns
 * null.
 */
package com.norvilix.nyx.widget.models

import com.norvilix.nyx.utilities.SharedPrefsUtil
import java.util.Date

data class SleepDebtDelta(
    val sleepDate: String,
    val deltaMinutes: Int,
    val pushDate: Date
) {
    companion object {
        fun load(forSleepDate: String, sharedPrefsUtil: SharedPrefsUtil): SleepDebtDelta? {
            val storedDelta = sharedPrefsUtil.readObject("sleep_debt_delta", SleepDebtDelta::class.java)
            if (storedDelta != null && dateStringInTimeZone(storedDelta.pushDate) == forSleepDate)
                return storedDelta
            // Fall back to the delta stored with the sleep debt
            val sleepDebt = sharedPrefsUtil.readObject("sleep_debt", SleepDebt::class.java)
            // Needs both a matching date and a non-null deltaMinutes, so a debt from another day,
            // or one without a delta, yields null.
            if (sleepDebt != null && sleepDebt.sleepDate == forSleepDate && sleepDebt.deltaMinutes != null)
                return SleepDebtDelta(sleepDebt.sleepDate, sleepDebt.deltaMinutes!!, Date())
            return null
        }
    }
}
