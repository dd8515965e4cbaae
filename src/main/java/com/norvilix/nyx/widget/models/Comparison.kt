/*
 * Turns signed minute shifts from a sleep comparison into short display strings. A shift under 5
 * minutes either way counts as no change.
 */
package com.norvilix.nyx.widget.models

import kotlin.math.abs

data class Comparison(
  val to: Double,
  val from: Double,
  val shiftMinutes: Int,
  val shiftDuration: Int,
  val duration: Int
) {

  fun text(): String? {
    val absShiftDuration = abs(shiftDuration)
    val absShiftTime = abs(shiftMinutes)

    return when {
      // The duration shift takes priority. With shiftDuration -3 and shiftMinutes 12, the time
      // branch is used and gives asHrsMin(12) followed by "later".
      absShiftDuration >= 5 -> {
        val shiftInterval = if (shiftDuration > 0) "longer" else "shorter"
        "${asHrsMin(absShiftDuration)} $shiftInterval"
      }
      absShiftTime >= 5 -> {
        val shiftInterval = if (shiftMinutes > 0) "later" else "earlier"
        "${asHrsMin(absShiftTime)} $shiftInterval"
      }
      else -> null
    }
  }

  fun hasChange(): Boolean {
    val absShiftDuration = abs(shiftDuration)
    val absShiftTime = abs(shiftMinutes)
    // Uses the same 5-minute threshold as text(), so it is true exactly when text() is non-null.
    return absShiftDuration >= 5 || absShiftTime >= 5
  }

  fun timeShift(): String {
    val absShiftTime = abs(shiftMinutes)

    return if (absShiftTime >= 5) {
      val shiftInterval = if (shiftMinutes > 0) "later" else "earlier"
      "${asHrsMin(absShiftTime)} $shiftInterval"
    } else {
      return "No change"
    }
  }

  fun durationShift(): String {
    val absShiftDuration = abs(shiftDuration)

    return if (absShiftDuration >= 5) {
      val shiftInterval = if (shiftDuration > 0) "longer" else "shorter"
      "${asHrsMin(absShiftDuration)} $shiftInterval"
    } else {
      "No change"
    }
  }
}
