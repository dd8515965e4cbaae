/*
 * Fills the zone view's text column with a header configuration and, beneath it, a bottom-aligned
 * column holding the footer configuration, both for the same zone. That zone is the curve's
 * next-up zone when the current zone has showNextUp set and the curve returns one for the date;
 * otherwise it is the current zone.
 */
package com.norvilix.nyx.widget.energyschedule

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.Zone
import java.util.Date

// Used by ZoneViewInnerContent.
internal class ZoneViewHeaderColumnContent(
    private val curve: CircadianCurve,
    private val date: Date,
    private val zone: Zone,
    private val widget: EnergyScheduleWidget,
    private val header: Zone.ViewConfiguration,
    private val sleepDebt: SleepDebt?,
    private val footer: Zone.ViewConfiguration,
) : ColumnContent {
    @Composable
    override fun ColumnScope.invoke() {
        // The next-up zone is looked up even when showNextUp is false.
        val nextUpZone = curve.nextUpZone(date)
        // For example, a zone with showNextUp true for which nextUpZone returns null takes the
        // else branch and shows itself.
        if (zone.showNextUp && nextUpZone != null) {
            widget.ZoneViewConfig(nextUpZone, header, sleepDebt, date)
            // Because this column fills the remaining space with bottom alignment, the footer
            // lands at the bottom of the view, below the header.
            Column(
                verticalAlignment = Alignment.Bottom,
                content = ZoneViewNextUpColumnContent(widget, nextUpZone, footer, sleepDebt, date),
                modifier = GlanceModifier.fillMaxSize(),
            )
        } else {
            widget.ZoneViewConfig(zone, header, sleepDebt, date)
            Column(
                verticalAlignment = Alignment.Bottom,
                content = ZoneViewZoneColumnContent(widget, zone, footer, sleepDebt, date),
                modifier = GlanceModifier.fillMaxSize(),
            )
        }
    }
}
