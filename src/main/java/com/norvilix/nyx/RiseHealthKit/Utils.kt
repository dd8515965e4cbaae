/*
 * Groups small helpers shared across the package: it formats epoch milliseconds as text, keeps
 * per-name last-run times and two foreground-service flags in the "RiseHealthKit"
 * SharedPreferences file, and reads login and bulk-upload state from the "react-native" file. The
 * rest converts and formats values: package-info lookup across SDK levels, rounding down to the
 * minute, Gson list parsing, duration text and an evening time-window check.
 */
package com.norvilix.nyx.RiseHealthKit

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale

fun LongToDateTimeString(time: Long): String {
    // A new formatter is built on each call because SimpleDateFormat holds mutable state; Z prints
    // a numeric offset such as +0100 in the device default zone.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
    return formatter.format(time)
}

fun LongToDescriptionString(time: Long): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)
    return formatter.format(time)
}

fun LongToDateString(time: Long): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    return formatter.format(time)
}

/**
 * Returns true when this name last ran less than debounceSeconds ago, then always records now as
 * the new run, even when it returns true. Example: debounceSeconds 600 and a last run 300 s ago
 * gives true; with no stored run the value 0 gives false.
 */
fun ShouldDebounce(context: Context, name: String, debounceSeconds: Long): Boolean {
    val now = ZonedDateTime.now().toEpochSecond()
    val prefs = context.getSharedPreferences("RiseHealthKit", Context.MODE_PRIVATE)
    val prevRun = prefs.getLong("LastRun:$name", 0L)
    // The comparison is strict, so a run exactly debounceSeconds ago is no longer debounced.
    val result = prevRun > now - debounceSeconds
    SetLastRun(context, name)
    return result
}

fun SetLastRun(context: Context, name: String) {
    with(context.getSharedPreferences("RiseHealthKit", Context.MODE_PRIVATE).edit()) {
        val lastRun = ZonedDateTime.now().toEpochSecond()
        putLong(
            "LastRun:$name",
            lastRun
        )
        apply()
    }
}

private const val DEFAULT_ENABLE_FOREGROUND_SERVICE =
    "default_enable_foreground_service"
/**
 * The explicit flag wins whenever it has been stored; the default key is only a fallback for it.
 */
private const val ENABLE_FOREGROUND_SERVICE = "enable_foreground_service"

fun setDefaultForegroundService(context: Context, isEnabled: Boolean) {
    with(context.getSharedPreferences("RiseHealthKit", Context.MODE_PRIVATE).edit()) {
        putBoolean(
            DEFAULT_ENABLE_FOREGROUND_SERVICE,
            isEnabled
        )
        apply()
    }
}

fun isDefaultForegroundServiceEnabled(context: Context): Boolean {
    val prefs = context.getSharedPreferences("RiseHealthKit", Context.MODE_PRIVATE)
    val default = false
    return prefs.getBoolean(
        DEFAULT_ENABLE_FOREGROUND_SERVICE,
        default
    )
}

fun setForegroundService(context: Context, isEnabled: Boolean) {
    with(context.getSharedPreferences("RiseHealthKit", Context.MODE_PRIVATE).edit()) {
        putBoolean(
            ENABLE_FOREGROUND_SERVICE,
            isEnabled
        )
        apply()
    }
}

fun isForegroundServiceEnabled(context: Context): Boolean {
    val prefs = context.getSharedPreferences("RiseHealthKit", Context.MODE_PRIVATE)
    // Resolution order: stored explicit flag, else stored default flag, else false.
    val default = isDefaultForegroundServiceEnabled(context)
    return prefs.getBoolean(
        ENABLE_FOREGROUND_SERVICE,
        default
    )
}

fun isLoggedIn(context: Context): Boolean {
    val prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE)
    // Any stored string, empty included, counts as logged in.
    return prefs.getString("Nyx:PersonId", null) != null
}

fun hasCompletedBulkUpload(context: Context): Boolean {
    val prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE)
    val uploaded = prefs.getLong("Nyx:BulkUpload", -1)
    // A missing value (-1) counts as completed, as does a positive millisecond time already in the
    // past; 0, other negatives, or a time still in the future give false.
    return uploaded == -1L || (uploaded > 0  && uploaded < (Date().time))
}

fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the flags must be wrapped in PackageInfoFlags; older levels take the plain
        // int.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION") getPackageInfo(packageName, flags)
    }

/**
 * Rounds down to a whole minute, e.g. 125000 becomes 120000.
 */
fun Long.toCurrentMinute(): Long = this - (this % (60 * 1000))

/**
 * Epoch milliseconds as an Instant.
 */
fun Long.toInstant(): Instant = Instant.ofEpochMilli(this)

/**
 * The list element type is built from clazz at runtime, so clazz decides what Gson produces.
 */
inline fun <reified T> getList(jsonArray: String?, clazz: Class<T>?): List<T> {
    val typeToken =
        TypeToken.getParameterized(List::class.java, clazz).type
    return Gson().fromJson(jsonArray, typeToken)
}


/**
 * Examples: 5400000 gives "1h 30m", 3600000 gives "1h" (zero minutes are dropped and trim removes
 * the trailing space), 59999 gives "0m".
 */
fun Long.toHoursAndMinutes(): String {
    val hours = this / (60 * 60 * 1000)
    val mins = ((this % (60 * 60 * 1000)) / (60 * 1000))

    val sb = StringBuilder()
    if (hours > 0) {
        sb.append(hours.toString() + "h ")
    }
    if (mins > 0 || hours == 0L) {
        sb.append(mins.toString() + "m")
    }

    return sb.toString().trim()
}

fun isRestrictedSleepCreationTime(time: LocalTime? = LocalTime.now()): Boolean {
    val timeToUse: LocalTime = time ?: LocalTime.now()
    val periodOpen = LocalTime.of(20, 0) // 8 PM
    val periodClose = LocalTime.of(3, 0) // 3 AM

    // The window wraps past midnight, hence the OR; both ends are exclusive, so exactly 20:00 or
    // 03:00 gives false while 02:59 gives true.
    return timeToUse.isAfter(periodOpen) || timeToUse.isBefore(periodClose)
}
