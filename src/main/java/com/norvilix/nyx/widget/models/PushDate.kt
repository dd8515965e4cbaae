/*
 * Stores a timestamp as seconds plus nanoseconds. getDate keeps only whole seconds, and
 * distantPast is epoch zero.
 */
package com.norvilix.nyx.widget.models

import java.util.Date

data class PushDate(
  val seconds: Int,
  val nanoseconds: Int
) {

  companion object {
    val distantPast = PushDate(0, 0)
  }

  fun getDate(): Date {
    return Date(seconds.toLong().times(1000))
  }
}
