package com.norvilix.nyx.RiseHealthKit

/**
 * Health apps whose presence installedHealthApps reports, keyed in JS by analyticsName.
 */
enum class AndroidHealthApp(val packageId: String, val analyticsName: String) {
    HEALTH_CONNECT("com.google.android.apps.healthdata", "healthConnect"),
    GOOGLE_FIT("com.google.android.apps.fitness", "googleFit"),
    SAMSUNG_HEALTH("com.sec.android.app.shealth", "samsungHealth"),
    FITBIT("com.fitbit.FitbitMobile", "fitbit"),
    OURA("com.ouraring.oura", "oura"),
    GARMIN_CONNECT("com.garmin.android.apps.connectmobile", "garminConnect")
}
