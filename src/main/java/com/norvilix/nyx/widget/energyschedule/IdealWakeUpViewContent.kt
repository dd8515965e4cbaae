/*
 * Draws the ideal wake-up view as a full-size box with the night stars drawable as its background
 * and fixed padding. It holds IdealWakeUpViewBody and passes the sleep need, size and date through
 * unchanged.
 */
package com.norvilix.nyx.widget.energyschedule

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.norvilix.nyx.R
import com.norvilix.nyx.widget.models.SleepNeed
import java.util.Date

internal class IdealWakeUpViewContent(
    private val sleepNeed: SleepNeed,
    private val size: DpSize,
    private val date: Date,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier =
                GlanceModifier
                    .fillMaxSize()
                    .background(ImageProvider(R.drawable.night_stars))
                    .padding(horizontal = 15.dp, vertical = 12.dp),
        ) {
            IdealWakeUpViewBody(sleepNeed = sleepNeed, size = size, date = date)
        }
    }
}
