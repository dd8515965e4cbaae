/*
 * Glance receiver for the energy schedule widget that looks up its dependencies through a Hilt
 * entry point on every callback, because the system creates the receiver and nothing injects it.
 * An update pass first lets Glance redraw, then hands the repository to WidgetUtils. Enabling and
 * disabling write the same preference key with opposite values.
 */
package com.norvilix.nyx.widget.energyschedule

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.norvilix.nyx.utilities.SharedPrefsUtil
import com.norvilix.nyx.widget.WidgetUtils
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Receiver of the energy schedule widget. Each update refreshes the data in the background and
 * redraws; "Nyx:energyScheduleWidgetInstalled" is true while a widget is placed.
 */
class EnergyScheduleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = EnergyScheduleWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetUtils.updateEnergyScheduleWidget(context, entryPoint(context).energyScheduleRepo, true)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Android calls onEnabled when the first instance is placed and onDisabled when the last
        // one is removed, so the flag flips once per span and not once per widget.
        entryPoint(context).sharedPrefsUtil.writeBoolean("Nyx:energyScheduleWidgetInstalled", true)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        entryPoint(context).sharedPrefsUtil.writeBoolean("Nyx:energyScheduleWidgetInstalled", false)
    }

    private fun entryPoint(context: Context) =
        EntryPointAccessors.fromApplication(context, EnergyScheduleWidgetEntryPoint::class.java)

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface EnergyScheduleWidgetEntryPoint {
        val energyScheduleRepo: EnergyScheduleRepo
        val sharedPrefsUtil: SharedPrefsUtil
    }
}
