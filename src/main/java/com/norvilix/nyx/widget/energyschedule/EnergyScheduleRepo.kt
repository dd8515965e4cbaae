package com.norvilix.nyx.widget.energyschedule

import android.content.Context
import com.norvilix.nyx.RiseHealthKit.isLoggedIn
import com.norvilix.nyx.utilities.SharedPrefsUtil
import com.norvilix.nyx.widget.WidgetSoftSleepManager
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepNeed
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds what the widget draws. It starts from the stored curve, debt and need, or Loading while
 * nothing has been stored yet, and each update refreshes the stored data first.
 */
@Singleton
class EnergyScheduleRepo @Inject constructor(
    @ApplicationContext private val context: Context,
    val sharedPrefsUtil: SharedPrefsUtil,
    private val widgetSoftSleepManager: WidgetSoftSleepManager,
) {
    private val energySchedule = MutableStateFlow(storedEnergySchedule(initial = true))
    val currentEnergySchedule: StateFlow<EnergyScheduleInfo> = energySchedule

    suspend fun updateEnergySchedule(isBackground: Boolean) {
        widgetSoftSleepManager.refreshSoftSleep(isBackground)
        energySchedule.value = storedEnergySchedule(initial = false)
    }

    // Each value carries a new date, since the widget picks its zone from that date.
    private fun storedEnergySchedule(initial: Boolean): EnergyScheduleInfo {
        if (!isLoggedIn(context)) {
            return EnergyScheduleInfo.Unavailable("Not logged in")
        }
        val curve = sharedPrefsUtil.readObject("latest_curve", CircadianCurve::class.java)
        val sleepDebt = sharedPrefsUtil.readObject("sleep_debt", SleepDebt::class.java)
        val sleepNeed = sharedPrefsUtil.readObject("sleep_need", SleepNeed::class.java)
        if (initial && curve == null && sleepDebt == null && sleepNeed == null) {
            return EnergyScheduleInfo.Loading
        }
        return EnergyScheduleInfo.Available(curve, sleepDebt, sleepNeed, Date())
    }
}
