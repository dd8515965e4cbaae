/*
 * Hosts the React Native UI and connects two health services to it. It gives the Google Fit
 * service this activity as its context. It also registers the Health Connect permission launcher
 * and passes that launcher's result back to the service. A Google Fit consent result with request
 * code 1 that comes back OK is logged, and then the service's hasPermissions is called.
 */
package com.norvilix.nyx

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import com.facebook.react.ReactActivity
import com.norvilix.nyx.RiseHealthKit.GoogleFitService
import com.norvilix.nyx.RiseHealthKit.HealthConnectService
import com.norvilix.nyx.utilities.RiseLogger
import com.norvilix.nyx.widget.energyschedule.EnergyScheduleRepo
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ReactActivity::class)
class MainActivity : Hilt_MainActivity() {

  @Inject lateinit var logger: RiseLogger

  @Inject lateinit var healthConnectService: HealthConnectService

  @Inject lateinit var googleFitService: GoogleFitService

  @Inject lateinit var energyScheduleRepo: EnergyScheduleRepo

  /** Launched by HealthConnectService.requestPermissions; the result goes to its callback. */
  var requestHealthConnectPermissions: ActivityResultLauncher<Set<String>>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // The saved state is not passed on, so the base activity restores nothing from an earlier
    // instance. The Hilt base class injects the fields during this call, so the injected services
    // are only used after it.
    super.onCreate(null)
    googleFitService.context = this
    // Registered in onCreate, before the activity is started, as the activity result API requires.
    requestHealthConnectPermissions = registerForActivityResult(healthConnectService.healthPermissionContract) { granted ->
      healthConnectService.healthPermissionsCallback(granted)
    }
  }

  override fun onResume() {
    super.onResume()
    // RiseSoftSleepWorker sets the application context; permission requests need this activity.
    googleFitService.context = this
  }

  @Deprecated("Google Fit's consent answers through the activity result")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any other request code, or a cancelled or failed result, gets only the base handling.
    if (requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      logger.i("Google Fit permissions granted", TAG)
      googleFitService.hasPermissions()
    }
  }

  companion object {
    private const val TAG = "MainActivity"
    private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1
  }
}
