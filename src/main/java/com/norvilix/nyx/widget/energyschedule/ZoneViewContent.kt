/*
 * Draws the zone view frame: a full-size box whose background is the zone's own drawable, padded
 * at start, top and bottom but not at the end, with its children aligned to the bottom end. The
 * children come from ZoneViewInnerContent, which receives all seven constructor values. That class
 * draws the zone image and the text column and decides between the current zone and the next-up
 * zone.
 */
package com.norvilix.nyx.widget.energyschedule

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.Zone
import java.util.Date

internal class ZoneViewContent(
    private val zone: Zone,
    private val curve: CircadianCurve,
    private val date: Date,
    private val widget: EnergyScheduleWidget,
    private val header: Zone.ViewConfiguration,
    private val sleepDebt: SleepDebt?,
    private val footer: Zone.ViewConfiguration,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With no end padding on this box, the zone image from ZoneViewInnerContent sits against
        // the right edge at the bottom-end corner. The text column adds its own 15.dp end padding.
        Box(
            modifier =
                GlanceModifier
                    .fillMaxSize()
                    .background(ImageProvider(zone.drawable))
                    .padding(start = 15.dp, top = 12.dp, bottom = 12.dp),
            contentAlignment = Alignment.BottomEnd,
            content =
                ZoneViewInnerContent(
                    zone = zone,
                    curve = curve,
                    date = date,
                    widget = widget,
                    header = header,
                    sleepDebt = sleepDebt,
                    footer = footer,
                ),
        )
    }
}
