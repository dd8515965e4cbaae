/*
 * Draws a Glance home-screen widget that shows the user's current energy zone, the ideal wake-up
 * time or a fallback card, depending on the energy schedule state. The composable collects the
 * schedule from a repository it pulls from the singleton Hilt graph through the entry point at the
 * bottom. Each state change recomposes the widget, and the top-level when picks one of the zone,
 * wake-up or fallback views. Zone cards hand the zone's view configuration to ZoneViewConfig,
 * which chooses a header or detail block per configuration value. Taps either open the app or
 * trigger a data refresh from a coroutine scope tied to the composition.
 */
package com.norvilix.nyx.widget.energyschedule

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.unit.ColorProvider
import com.norvilix.nyx.MainActivity
import com.norvilix.nyx.R
import com.norvilix.nyx.RiseHealthKit.toHoursAndMinutes
import com.norvilix.nyx.widget.WidgetTextStyle
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.Comparison
import com.norvilix.nyx.widget.models.SleepDebt
import com.norvilix.nyx.widget.models.SleepNeed
import com.norvilix.nyx.widget.models.Zone
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.launch

class EnergyScheduleWidget : GlanceAppWidget() {
  /**
   * Glance composes the content once for each listed size, and LocalSize then holds the matching
   * entry, which is why ZoneTimeHeader can compare it with thinMode.
   */
  override val sizeMode: SizeMode = SizeMode.Responsive(
    setOf(
      thinMode,
      smallMode,
      mediumMode,
      largeMode,
    )
  )

  override suspend fun provideGlance(
    context: Context,
    id: GlanceId
  ) {
    provideContent {
      EnergySchedule()
    }
  }

  @Composable
  private fun EnergySchedule() {
    val context = LocalContext.current
    // The lookup is remembered so the Hilt graph is queried once per composition rather than on
    // every recomposition.
    val energyScheduleRepo = remember {
      EntryPointAccessors.fromApplication(
        context,
        EnergyScheduleEntryPoint::class.java
      ).energyScheduleRepo
    }
    // collectAsState without an initial value reads the StateFlow's current value, and each new
    // emission recomposes the widget.
    val energyScheduleInfo = energyScheduleRepo.currentEnergySchedule.collectAsState()
    val scope = rememberCoroutineScope()
    // Both click handlers are remembered against scope and context, so Glance receives the same
    // lambda instances until either key changes.
    val onRefresh: () -> Unit = remember(scope, context) {
      {
        scope.launch {
          updateData(context)
        }
      }
    }
    val onOpenApp: () -> Unit = remember(scope, context) {
      {
        scope.launch {
          openApp(context)
        }
        val intent = Intent(context, MainActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is required because the widget's context is not an Activity, and
        // startActivity would otherwise throw.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
      }
    }
    // Available with a curve shows the zone if one covers the date. With no zone, the groggy card
    // is shown unless the date is at least an hour past bedtime or past the bedtime window. Past
    // those points, the ideal wake-up view is shown, or a plain fallback when sleepNeed is null. A
    // null curve also falls back.
    when (val schedule = energyScheduleInfo.value) {
      is EnergyScheduleInfo.Available -> {
        schedule.curve?.let { curve ->
          val currentZone = curve.currentZone(schedule.date)
          if (currentZone != null) {
            ZoneView(
              curve,
              currentZone,
              schedule.sleepDebt,
              schedule.date,
              onOpenApp
            )
          } else if (!curve.isAnHourAfterBedtime(schedule.date) && !curve.isAfterBedtimeWindow(
                schedule.date
              )
          ) {
            // The true flag selects the sleep-inertia image background instead of plain black.
            FallBackView(
              context.getString(R.string.app_widget_energy_schedule_groggy),
              true,
              onRefresh,
              onOpenApp
            )
          } else {
            schedule.sleepNeed?.let { IdealWakeUpView(it, schedule.date, onOpenApp) }
              ?: FallBackView(onRefresh = onRefresh, onOpenApp = onOpenApp)
          }
        } ?: FallBackView(onRefresh = onRefresh, onOpenApp = onOpenApp)
      }

      EnergyScheduleInfo.Loading -> {
        // Loading passes false for groggy, so the card keeps the black background and shows the
        // loading text.
        FallBackView(
          context.getString(R.string.app_widget_energy_schedule_loading),
          false,
          onRefresh,
          onOpenApp
        )
      }

      is EnergyScheduleInfo.Unavailable -> {
        FallBackView(onRefresh = onRefresh, onOpenApp = onOpenApp)
      }
    }
  }

  @Composable
  private fun ZoneView(
    curve: CircadianCurve,
    zone: Zone,
    sleepDebt: SleepDebt?,
    date: Date,
    onClick: () -> Unit = {},
  ) {

    // config is a pair: first goes to ZoneViewContent as the zone view configuration, and second
    // is passed as the final argument.
    val viewConfiguration = zone.config
    val zoneViewConfig = viewConfiguration.first

    Box(
      GlanceModifier
        .fillMaxSize()
        .background(ColorProvider(R.color.black))
        .clickable(onClick)
    ) {
      // ZoneViewContent returns a composable lambda that is invoked immediately. this is the
      // BoxScope it lays out into.
      ZoneViewContent(
        zone,
        curve,
        date,
        this,
        zoneViewConfig,
        sleepDebt,
        viewConfiguration.second
      )()
    }
  }

  companion object {
    private val smallMode = DpSize(184.dp, 184.dp)
    private val mediumMode = DpSize(260.dp, 200.dp)
    private val largeMode = DpSize(260.dp, 280.dp)
    /**
     * Internal, unlike the other sizes, so code outside this class can also compare LocalSize
     * against it.
     */
    internal val thinMode = DpSize(120.dp, 120.dp)
  }

  @Composable
  internal fun ZoneViewConfig(
    zone: Zone,
    zoneViewConfiguration: Zone.ViewConfiguration,
    sleepDebt: SleepDebt?,
    date: Date
  ) {
    // The when is used as a statement, so each configuration value emits its own block. The change
    // value renders nothing when the zone has no comparison text, and the sleepDebt value renders
    // nothing when the debt is null.
    when (zoneViewConfiguration) {
      Zone.ViewConfiguration.zoneWithTimer -> {
        ZoneTimeHeader(zone, date)
      }

      Zone.ViewConfiguration.nextUp -> {
        NextUpHeader(zone)
      }

      Zone.ViewConfiguration.zoneWindow -> ZoneWindow(
        zone = zone
      )

      Zone.ViewConfiguration.timeWindow -> ZoneTime(
        zone = zone
      )

      Zone.ViewConfiguration.change -> ComparisonView(
        comparison = zone.comparison
      )

      Zone.ViewConfiguration.sleepDebt -> SleepDebtView(
        sleepDebt = sleepDebt
      )
    }
  }

  @Composable
  private fun ZoneTimeHeader(
    zone: Zone,
    date: Date,
  ) {
    val size = LocalSize.current
    // A zone without a text resource shows an empty heading rather than skipping the line.
    Text(
      zone.text()?.let { LocalContext.current.getString(it) } ?: "",
      style = WidgetTextStyle.heading3.copy(color = ColorProvider(R.color.white))
    )
    Text(
      LocalContext.current.getString(
        R.string.app_widget_energy_schedule_until,
        zone.times().first
      ),
      style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.gray4))
    )
    // abs makes the countdown independent of whether the date lies before or after toDate. With
    // date at 14:00 and toDate at 15:30, the input is 5,400,000 ms.
    Text(
      abs(date.time - zone.toDate.time).toHoursAndMinutes(),
      style = WidgetTextStyle.timer.copy(
        color = ColorProvider(R.color.white),
        fontSize = if (size == thinMode) 30.sp else 38.sp
      )
    )
  }

  @Composable
  private fun ZoneWindow(
    zone: Zone,
  ) {
    zone.text()?.let {
      Text(
        LocalContext.current.getString(it),
        style = WidgetTextStyle.heading3.copy(color = ColorProvider(R.color.white))
      )
    }
    Text(
      zone.time(),
      style = WidgetTextStyle.heading3.copy(color = ColorProvider(R.color.white))
    )
  }

  @Composable
  private fun NextUpHeader(
    zone: Zone,
  ) {
    val text = zone.text()?.let { LocalContext.current.getString(it) }
    Text(
      LocalContext.current.getString(
        R.string.app_widget_energy_schedule_next_up,
        text
      ),
      style = WidgetTextStyle.heading3.copy(color = ColorProvider(R.color.white))
    )
  }

  @Composable
  private fun ZoneTime(
    zone: Zone,
  ) {
    Text(
      zone.time(),
      style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.gray4))
    )
  }

  @Composable
  private fun ComparisonView(
    comparison: Comparison?,
  ) {
    val text = comparison?.text()
    // The caption is only drawn alongside a comparison value, so both lines appear or neither
    // does.
    if (text != null) {
      Text(
        text,
        style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.gray4))
      )
      Text(
        LocalContext.current.getString(R.string.app_widget_energy_schedule_comparison),
        style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.gray4))
      )
    }
  }

  @Composable
  private fun SleepDebtView(
    sleepDebt: SleepDebt?,
  ) {
    val context = LocalContext.current
    // The repository is looked up again here, without remember, so it can be handed to the row
    // content beside the debt value.
    val energyScheduleRepo = EntryPointAccessors.fromApplication(
      context,
      EnergyScheduleEntryPoint::class.java
    ).energyScheduleRepo
    sleepDebt?.let {
      Text(
        LocalContext.current.getString(R.string.app_widget_energy_schedule_sleep_debt),
        style = WidgetTextStyle.smallText.copy(color = ColorProvider(R.color.gray4))
      )
      Row(
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // SleepDebtViewRowContent is used as a receiver and invoked inside the Row, so its content
        // lays out horizontally.
        with(SleepDebtViewRowContent(it, energyScheduleRepo)) { invoke() }
      }
    }
  }

  @Composable
  private fun IdealWakeUpView(
    sleepNeed: SleepNeed,
    date: Date,
    onClick: () -> Unit = {},
  ) {
    // The current responsive size is forwarded so the wake-up content can adapt to the bucket
    // being composed.
    val size = LocalSize.current
    Box(
      GlanceModifier
        .fillMaxSize()
        .background(ColorProvider(R.color.black))
        .clickable(onClick)
    ) {
      IdealWakeUpViewContent(sleepNeed, size, date)()
    }
  }

  @SuppressLint("RestrictedApi")
  @Composable
  private fun FallBackView(
    text: String = "RISE",
    groggy: Boolean = false,
    onRefresh: () -> Unit = {},
    onOpenApp: () -> Unit = {},
  ) {
    val context = LocalContext.current
    // The groggy branch decodes the sleep_inertia drawable into a bitmap on each composition and
    // uses it as the background. Both branches keep the same padding and open-app click.
    val modifier = if (groggy) {
      val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.sleep_inertia)
      GlanceModifier
        .fillMaxSize()
        .background(ImageProvider(bitmap))
        .padding(horizontal = 15.dp, vertical = 12.dp)
        .clickable(onOpenApp)
    } else {
      GlanceModifier
        .fillMaxSize()
        .background(ColorProvider(R.color.black))
        .padding(horizontal = 15.dp, vertical = 12.dp)
        .clickable(onOpenApp)
    }
    Box(modifier) {
      // onRefresh goes to the content, while a tap anywhere else on the box opens the app.
      FallBackContent(text, onRefresh)
    }
  }

  /**
   * Lets code that Hilt does not inject, such as this widget, fetch the repository from the
   * application-level singleton component.
   */
  @EntryPoint
  @InstallIn(SingletonComponent::class)
  interface EnergyScheduleEntryPoint {
    val energyScheduleRepo: EnergyScheduleRepo
  }
}
