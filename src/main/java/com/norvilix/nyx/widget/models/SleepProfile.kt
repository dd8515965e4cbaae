/*
 * Carries a user's sleep profile, with times held as decimal hours such as 21.75. The companion's
 * sample builds a fixed example whose window dates are today's date string in the time zone
 * dateStringInTimeZone uses, so it always looks current.
 */
package com.norvilix.nyx.widget.models

import java.util.Date

data class SleepProfile (val sleepWindow : SleepWindow,
                         val typicalSleepTimes : TypicalSleepTimes,
                         val recommendedBedtime : Double,
                         val id: Int,
                         val pushDate: PushDate,
                         val sleepDetectionBuffer: Int?,
                         val personID: Int){
    companion object {
        fun sample(): SleepProfile {
            val today = dateStringInTimeZone(Date())
            // The push date is the current time in whole epoch seconds, truncated to Int, paired
            // with 0.
            return SleepProfile(
                SleepWindow(-9.0, today, today, 
                SleepTime(to = 22.52, from = 21.52), 
                SleepTime(to = 22.36999, from = 21.36999), 
                SleepTime(to = 6.36999, from = 5.36999)
            ),
                TypicalSleepTimes(7.75, 0.25),
                21.75,
                167614,
                PushDate((Date().time / 1000).toInt(), 0),
                0,
                169273
                )
        }
    }
}
