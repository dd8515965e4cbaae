/*
 * Lays out the inside of the zone view box: an optional zone image and a full-size text column
 * aligned top-start, built by ZoneViewHeaderColumnContent. Both are children of the box in
 * ZoneViewContent, so the image takes that box's bottom-end alignment while the column fills the
 * whole area. Because the image is drawn first, the column is laid over it. Apart from the zone's
 * image, text and imageBottom, the constructor values are only passed on to the header column.
 */
package com.norvilix.nyx.widget.energyschedule

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.Zone
import java.util.Date

// Used by ZoneViewContent.
internal class ZoneViewInnerContent(
    private val zone: Zone,
    private val curve: CircadianCurve,
    private val date: Date,
    private val widget: EnergyScheduleWidget,
    private val header: Zone.ViewConfiguration,
    private val sleepDebt: SleepDebt?,
    private val footer: Zone.ViewConfiguration,
) : BoxContent {
    @Composable
    override fun invoke() {
        // A zone without an image draws only the column.
        zone.image?.let { image ->
            Image(
                provider = ImageProvider(image),
                contentDescription =
                    zone.text()?.let { res ->
                        LocalContext.current.getString(res)
                    },
                modifier = GlanceModifier.padding(bottom = zone.imageBottom),
                contentScale = ContentScale.Fit,
            )
        }
        // The 15.dp end padding applies to the text only, because the outer box has no end
        // padding.
        Column(
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start,
            content =
                ZoneViewHeaderColumnContent(
                    curve = curve,
                    date = date,
                    zone = zone,
                    widget = widget,
                    header = header,
                    sleepDebt = sleepDebt,
                    footer = footer,
                ),
            modifier = GlanceModifier.fillMaxSize().padding(end = 15.dp),
        )
    }
}
