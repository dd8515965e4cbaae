/*
 * Fills a Glance row with the sleep debt in hours as small white text. After the debt comes a
 * signed change read from shared preferences for the same sleep date.
 */
package com.norvilix.nyx.widget.energyschedule

import androidx.compose.runtime.Composable
import androidx.glance.layout.RowScope
import androidx.glance.text.Text
import androidx.glance.unit.ColorProvider
import com.norvilix.nyx.R
import com.norvilix.nyx.widget.WidgetTextStyle
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepDebtDelta
import com.norvilix.nyx.widget.models.asDelta

// Row content of the sleep debt view: current debt plus the stored change, if any.
internal class SleepDebtViewRowContent(
    private val sleepDebt: SleepDebt,
    private val energyScheduleRepo: EnergyScheduleRepo,
) : RowContent {
    @Composable
    override fun RowScope.invoke() {
        Text(
            text = sleepDebt.asHrs(),
            style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.white)),
        )

        // The delta is looked up by sleepDate through the repo's sharedPrefsUtil each time the row
        // composes. A null result means nothing is drawn after the debt.
        val delta = SleepDebtDelta.load(sleepDebt.sleepDate, energyScheduleRepo.sharedPrefsUtil)
        // A zero delta is hidden like a missing one, so the row then shows only the debt.
        if (delta != null && delta.deltaMinutes != 0) {
            val deltaMin = delta.deltaMinutes
            // Two leading spaces separate the change from the debt. A positive delta, for example
            // 30, is colored red2, and a negative one, for example -30, is colored green2.
            Text(
                text = "  " + deltaMin.asDelta(),
                style =
                    WidgetTextStyle.smallText.copy(
                        color = ColorProvider(if (deltaMin > 0) R.color.red2 else R.color.green2),
                    ),
            )
        }
    }
}
