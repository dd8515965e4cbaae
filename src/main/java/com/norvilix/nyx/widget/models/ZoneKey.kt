package com.norvilix.nyx.widget.models

/**
 * Zone keys as the backend sends them; Gson matches the constant names with the JSON "key".
 */
enum class ZoneKey {
  sleep_inertia,
  transition_morning_peak,
  morning_peak,
  morning_peak_ramp_up,
  morning_ramp_down,
  midday_dip,
  afternoon_peak_ramp_up,
  afternoon_peak,
  transition_late_day_ramp_down,
  late_day_ramp_down,
  bedtime_window
}

enum class ZoneKind {
  dip,
  peak,
  rampUp,
  rampDown
}
