/*
 * Footer content for the fallback branch of ZoneViewHeaderColumnContent. Its body matches
 * ZoneViewNextUpColumnContent; the only difference is that the caller passes the current zone.
 */
package com.norvilix.nyx.widget.energyschedule

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.Zone
import java.util.Date

// Used by ZoneViewHeaderColumnContent.
internal class ZoneViewZoneColumnContent(
    private val widget: EnergyScheduleWidget,
    private val zone: Zone,
    private val footer: Zone.ViewConfiguration,
    private val sleepDebt: SleepDebt?,
    private val date: Date,
) : ColumnContent {
    @Composable
    override fun ColumnScope.invoke() {
        // The header above was drawn with the same zone, so both lines describe one zone.
        widget.ZoneViewConfig(zone, footer, sleepDebt, date)
    }
}
