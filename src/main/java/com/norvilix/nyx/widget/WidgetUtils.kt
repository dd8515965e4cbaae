/*
 * Refreshes the energy schedule widget on an IO coroutine. The repository update runs only after
 * the bulk upload check passes, and the widget is redrawn either way.
 */
package com.norvilix.nyx.widget

import android.content.Context

import androidx.glance.appwidget.updateAll

import com.norvilix.nyx.RiseHealthKit.hasCompletedBulkUpload
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleRepo
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleWidget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object WidgetUtils {
    @JvmStatic
    fun updateEnergyScheduleWidget(context: Context, energyScheduleRepo: EnergyScheduleRepo, isBackground: Boolean) {
        // The call returns at once, and the scope isn't kept, so callers can't wait for or cancel
        // this work.
        CoroutineScope(Dispatchers.IO).launch {
            if (hasCompletedBulkUpload(context)) {
                energyScheduleRepo.updateEnergySchedule(isBackground)
            }
            // update the widget
            EnergyScheduleWidget().updateAll(context)
        }
    }
}
