package com.norvilix.nyx.widget.models

import com.norvilix.nyx.utilities.SharedPrefsUtil
import java.util.Date

data class SleepDebtDelta(
    val sleepDate: String,
    val deltaMinutes: Int,
    val pushDate: Date
) {
    companion object {
        /**
         * Returns null when neither stored record matches forSleepDate.
         */
        fun load(forSleepDate: String, sharedPrefsUtil: SharedPrefsUtil): SleepDebtDelta? {
            val ret = sharedPrefsUtil.readObject("sleep_debt_delta", SleepDebtDelta::class.java)
            // The standalone delta is used only if it was pushed on the requested sleep date.
            if (ret != null && dateStringInTimeZone(ret.pushDate) == forSleepDate)
                return ret
            // Fall back to the delta stored with the sleep debt
            val deb = sharedPrefsUtil.readObject("sleep_debt", SleepDebt::class.java)
            if (deb != null && deb.sleepDate == forSleepDate && deb.deltaMinutes != null)
                // The debt record's own push date is not kept; the current time is used instead.
                return SleepDebtDelta(deb.sleepDate, deb.deltaMinutes!!, Date())
            return null
        }
    }
}
