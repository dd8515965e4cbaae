/*
 * Groups one day's curve, sleep debt and sleep need together.
 */
package com.norvilix.nyx.widget.models

data class DailyDerivedData(
  val circadianCurve: CircadianCurve,
  val sleepDebt: SleepDebt,
  val sleepNeed: SleepNeed
)
