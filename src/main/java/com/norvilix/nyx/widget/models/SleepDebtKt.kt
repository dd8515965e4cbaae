@file:JvmName("SleepDebtKt")

package com.norvilix.nyx.widget.models

import java.util.Locale

fun Int.asDelta(): String {
    // Negative values already carry "-". Zero gets no sign.
    val deltaString = this.asHrs("")
    if(this > 0)
        return "+$deltaString"
    return deltaString
}


fun Int.asHrs(abbr: String): String {
    // Minutes become hours with one decimal place; for example, 90 gives "1.5".
    val hours = this / 60.0
    if (abbr.isNotEmpty())
        // Locale.ENGLISH keeps "." as the decimal separator whatever the device locale.
        return "%.1f %s".format(Locale.ENGLISH, hours, abbr)
    return "%.1f".format(Locale.ENGLISH, hours)
}
