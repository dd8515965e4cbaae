package com.norvilix.nyx.widget

import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.TextStyle

/**
 * Base text styles of the widget. Colours are set where each style is used.
 */
object WidgetTextStyle {
    val heading3 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val smallText = TextStyle(fontSize = 12.sp)
    val timer = TextStyle(fontSize = 38.sp, fontWeight = FontWeight.Bold)
}
