/*
 * Calls the RiseHealthKit module's Health Connect methods through the React Native host, as a JS
 * call would, under Robolectric where the Health Connect service is absent. Each call goes through
 * js(), which sends an empty argument array and waits for the answer. A successful answer's value
 * is a list whose first element is null, followed by the result.
 */
package com.norvilix.nyx.health

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.JsAnswer
import com.facebook.react.ReactApplication
import com.norvilix.nyx.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric has no Health Connect service (getSdkStatus = SDK_UNAVAILABLE), so these run its unavailable branch. */
@RunWith(RobolectricTestRunner::class)
class HealthConnectJobsTest {
    /**
     * The context is the real MainApplication from the manifest, so these calls reach the bridge
     * the app itself builds.
     */
    private val app: MainApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * The answer arrives only after work posted to the main looper has run, so await idles that
     * looper while it waits.
     */
    private fun js(method: String): JsAnswer =
        (app as ReactApplication).reactNativeHost.invoke("RiseHealthKit", method, "[]")
            .await { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun installedHealthAppsReportsEachAppsPackage() {
        // Only this package is installed in the shadow package manager, so its entry is the one
        // true value in the expected map.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.fitbit.FitbitMobile" })
        val apps = mapOf(
            "healthConnect" to false, "googleFit" to false, "samsungHealth" to false,
            "fitbit" to true, "oura" to false, "garminConnect" to false
        )
        assertEquals(listOf(null, apps), js("installedHealthApps").value)
    }

    @Test
    fun withoutHealthConnectStatusIsUndeterminedAuthorizeSaysNotInstalledAndNoAppsAreSynced() {
        assertEquals(listOf(null, "not_determined"), js("getHealthConnectAuthorizationStatus").value)
        assertEquals(listOf(null, "not_installed"), js("authorizeHealthConnect").value)
        // The whole answer is compared here: a resolve carrying an empty list.
        assertEquals(JsAnswer("resolve", listOf<Any?>()), js("getSyncedAppTypes"))
    }

    @Test
    fun openHealthConnectSettingsStartsTheSettingsScreenInANewTask() {
        js("openHealthConnectSettings")
        // nextStartedActivity takes the most recent activity intent the shadow application
        // recorded.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, started.action)
        // The flag is tested by masking because other intent flags may also be set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
