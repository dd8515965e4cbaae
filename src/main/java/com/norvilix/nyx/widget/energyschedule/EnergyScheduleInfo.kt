/*
 * Models the three states of the energy schedule widget: loading, available data whose curve,
 * sleep debt and sleep need may each be null, or unavailable with a message.
 */
package com.norvilix.nyx.widget.energyschedule

import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepNeed

import java.util.Date

sealed interface EnergyScheduleInfo {
    data object Loading : EnergyScheduleInfo
    data class Available(
        val curve: CircadianCurve?,
        val sleepDebt: SleepDebt?,
        val sleepNeed: SleepNeed?,
        val date: Date
    ) : EnergyScheduleInfo

    data class Unavailable(val message: String) : EnergyScheduleInfo
}
