/*
 * Shared Glance pieces for the energy schedule widget. Actions and helpers reach the singleton
 * EnergyScheduleRepo through a Hilt entry point. The fallback and ideal wake-up views only draw
 * the values passed to them. The Box and Column overloads accept interface-based content.
 */
package com.norvilix.nyx.widget.energyschedule

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.Text
import androidx.glance.unit.ColorProvider
import com.norvilix.nyx.R
import com.norvilix.nyx.widget.WidgetTextStyle
import com.norvilix.nyx.widget.WidgetUtils
import com.norvilix.nyx.widget.models.DateFormatter
import com.norvilix.nyx.widget.models.SleepNeed
import com.norvilix.nyx.widget.models.asHrs
import dagger.hilt.android.EntryPointAccessors
import java.util.Date

/**
 * The entry point is looked up on every call rather than cached; since the repo is a Hilt
 * singleton, each call returns the same instance.
 */
private fun energyScheduleRepo(context: Context) =
    EntryPointAccessors.fromApplication(
        context,
        EnergyScheduleWidget.EnergyScheduleEntryPoint::class.java
    ).energyScheduleRepo

/**
 * Refresh control: fetches in the foreground; the new state redraws the open session.
 */
internal suspend fun updateData(context: Context) {
    energyScheduleRepo(context).updateEnergySchedule(false)
}

/**
 * The widget's caller starts MainActivity itself, so this only refreshes the widget as the app
 * comes to the front.
 */
internal fun openApp(context: Context) {
    WidgetUtils.updateEnergyScheduleWidget(context, energyScheduleRepo(context), false)
}

@Composable
internal fun FallBackContent(text: String, onRefresh: () -> Unit) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        Text(text, style = WidgetTextStyle.heading3.copy(color = ColorProvider(R.color.white)))
        // The weighted spacer takes the leftover height, which pushes the refresh button to the
        // bottom.
        Spacer(GlanceModifier.defaultWeight())
        Button(
            LocalContext.current.getString(R.string.app_widget_energy_schedule_refresh),
            onClick = onRefresh
        )
    }
}

/**
 * The date is handed to idealWakeUp, so the shown time follows the date stamped on the repo's
 * current value.
 */
@Composable
internal fun IdealWakeUpViewBody(sleepNeed: SleepNeed, size: DpSize, date: Date) {
    val context = LocalContext.current
    Column(modifier = GlanceModifier.fillMaxSize()) {
        Text(
            context.getString(R.string.app_widget_energy_schedule_ideal_wake_up),
            style = WidgetTextStyle.heading3.copy(color = ColorProvider(R.color.white))
        )
        // Only a size exactly equal to thinMode shrinks the time to 30 sp; any other size keeps
        // the timer style's 38 sp.
        Text(
            DateFormatter.timeString(sleepNeed.idealWakeUp(date)),
            style = WidgetTextStyle.timer.copy(
                color = ColorProvider(R.color.white),
                fontSize = if (size == EnergyScheduleWidget.thinMode) 30.sp else 38.sp
            )
        )
        // Pushes the sleep need line to the bottom of the widget.
        Spacer(GlanceModifier.defaultWeight())
        // asHrs formats needMinutes with the "hrs" unit, and the result fills the string
        // resource's placeholder.
        Text(
            context.getString(R.string.app_widget_energy_schedule_ideal_sleep_need, sleepNeed.needMinutes.asHrs("hrs")),
            style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.gray4))
        )
    }
}

/*
 * The zone view's content classes are handed to Box and Column through these overloads. A class
 * implementing a composable function type itself compiles without the JVM bridge that Glance's
 * Box and Column call, so the classes implement these interfaces instead.
 */
internal interface BoxContent {
    @Composable
    fun invoke()
}

internal interface ColumnContent {
    @Composable
    fun ColumnScope.invoke()
}

internal interface RowContent {
    @Composable
    fun RowScope.invoke()
}

/**
 * Forwards to Glance's Box, calling the interface's invoke inside the lambda Glance expects.
 */
@Composable
internal fun Box(modifier: GlanceModifier, contentAlignment: Alignment, content: BoxContent) =
    androidx.glance.layout.Box(modifier, contentAlignment) { content.invoke() }

/**
 * The inner call resolves to Glance's Column, because a lambda does not convert to ColumnContent.
 * with(content) brings the content into scope, so invoke runs with Glance's ColumnScope as its
 * receiver.
 */
@Composable
internal fun Column(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: ColumnContent,
) = Column(modifier, verticalAlignment, horizontalAlignment) { with(content) { invoke() } }
