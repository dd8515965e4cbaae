/*
 * A React Native native module that gives the JavaScript side Android health data, permission
 * flows and app-wide settings. Each bridge method either answers at once, spawns a thread, or
 * launches on an IO coroutine scope, and replies through a Callback (error first, then the values)
 * or a Promise. Steps and sleep are read from googleFitService, and Health Connect status and
 * history from healthConnectService. Soft-sleep results come from softSleepManager, which is given
 * a person id and JWT read from shared preferences. The collaborators are Hilt singletons pulled
 * through an entry point when the module is constructed.
 */
package com.norvilix.nyx.RiseHealthKit

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.health.connect.client.records.StepsRecord
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.domain.interactors.UserActivityInteractor
import com.norvilix.nyx.utilities.RiseLogger
import com.norvilix.nyx.utilities.SharedPrefsUtil
import com.norvilix.nyx.widget.models.SleepDebtDelta
import com.norvilix.nyx.widget.models.dateStringInTimeZone
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RiseHealthKit(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * React Native registers the module under this name, so JavaScript finds it as
   * NativeModules.RiseHealthKit.
   */
  override fun getName(): String {
    return "RiseHealthKit"
  }

  /**
   * Passed as the tag argument to every logger call in this class.
   */
  val TAG = "RiseHealthKit"

  /**
   * Coroutine work runs on the IO dispatcher, so callbacks and promises from launched blocks are
   * completed off the bridge thread.
   */
  private val coroutineScope: CoroutineScope =
    CoroutineScope(Dispatchers.IO)

  // Use Hilt EntryPoint to get singletons from SingletonComponent
  @EntryPoint
  @InstallIn(SingletonComponent::class)
  interface RiseHealthKitEntryPoint {
    fun getLogger(): RiseLogger
    fun getSoftSleepManager(): SoftSleepManager
    fun getUserActivityInteractor(): UserActivityInteractor
    fun getSharedPreferences(): SharedPreferences
    fun getSharedPrefsUtil(): SharedPrefsUtil
    fun getHealthConnectService(): HealthConnectService
    fun getGoogleFitService(): GoogleFitService
    fun getRiseWorkerManager(): RiseWorkerManager
  }

  // Get from EntryPoint
  private val logger: RiseLogger = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getLogger()

  private val softSleepManager: SoftSleepManager = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getSoftSleepManager()

  private val userActivityInteractor: UserActivityInteractor = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getUserActivityInteractor()

  private val sharedPreferences: SharedPreferences = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getSharedPreferences()

  private val sharedPrefsUtil: SharedPrefsUtil = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getSharedPrefsUtil()

  private val healthConnectService: HealthConnectService = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getHealthConnectService()

  private val googleFitService: GoogleFitService = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getGoogleFitService()

  private val riseWorkerManager: RiseWorkerManager = EntryPointAccessors.fromApplication(
    reactContext,
    RiseHealthKitEntryPoint::class.java
  ).getRiseWorkerManager()

  @ReactMethod
  fun getShared(key: String, callback: Callback) {
    callback.invoke()
  }

  @ReactMethod
  fun setShared(key: String, value: String?) {
    // A null value is dropped rather than written, so JavaScript cannot clear a key by passing
    // null.
    value?.let { sharedPrefsUtil.writeString(key, it) }
  }

  @ReactMethod
  fun setSharedLong(key: String, value: Int?) {
    // The bridge supplies a boxed Int, which is widened to Long for writeLong.
    value?.let { sharedPrefsUtil.writeLong(key, it.toLong()) }
  }

  @ReactMethod
  fun setSharedBool(key: String, value: Boolean?) {
    value?.let { sharedPrefsUtil.writeBoolean(key, it) }
  }

  @ReactMethod
  fun getAuthorizationStatusForSteps(callback: Callback) {
    // The check runs on a fresh thread. On failure the callback gets the exception message as its
    // error, which may itself be null.
    thread {
      logger.i("Getting authorization status for steps", TAG)

      try {
        val result =
          if (googleFitService.hasPermissions()) {
            "authorized"
          } else {
            "not_determined"
          }
        logger.i("Result: $result", TAG)
        callback.invoke(null, result)
      } catch (e: Exception) {
        logger.e("Exception getting authorization status for steps", e, TAG)
        callback.invoke(e.message, null)
      }
    }
  }

  @ReactMethod
  fun authorizeSteps(callback: Callback) {
    thread {
      logger.i("Authorizing steps", TAG)

      try {
        // The reported status comes from hasPermissions after requestPermissions returns, using
        // the same two strings as the status query.
        googleFitService.requestPermissions()
        callback.invoke(null, if (googleFitService.hasPermissions()) "authorized" else "not_determined")
      } catch (e: Exception) {
        logger.e("Exception requesting authorization for steps", e, TAG)
        callback.invoke(e.message, null)
      }
    }
  }

  @ReactMethod
  fun queryForSteps(timestamp: Double, callback: Callback) {
    thread {
      // The debounce key is specific to steps, so step queries and sleep queries are throttled
      // independently.
      if (ShouldDebounce(reactApplicationContext, "queryForSteps", 10)) {
        logger.i("Debouncing call to queryForSteps", TAG)
      } else {
        // Here the timestamp is epoch milliseconds. The fractional part of the Double is dropped.
        val timestampInMillis = timestamp.toLong()
        logger.i("Querying for steps on ${LongToDescriptionString(timestampInMillis)}", TAG)

        // Truncating to local midnight in the system zone makes every timestamp within one local
        // day select the same window.
        val date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestampInMillis), ZoneId.systemDefault())
          .withHour(0).withMinute(0).withSecond(0).withNano(0)

        // The window runs from 15:00 on the day before to 15:00 on the given day. minusHours and
        // plusHours act on the instant timeline, so on a DST change day the wall-clock bounds
        // shift by an hour.
        val beginDate = date.minusHours(9).toEpochSecond() * 1000
        val endDate = date.plusHours(15).toEpochSecond() * 1000

        // Both bounds are epoch milliseconds, and the records are converted into a bridge array
        // for the callback.
        val stepData = googleFitService.getStepData(beginDate, endDate)
        val stepActivities = StepActivity.toNativeArray(stepData)

        logger.i("Found ${stepActivities.size()} step activities", TAG)
        callback.invoke(null, stepActivities)
      }
    }
  }

  @ReactMethod
  fun getActivityWithDate(start: Double, end: Double, callback: Callback) {
    callback.invoke(null, WritableNativeMap())
  }

  @ReactMethod
  fun queryForMotion(timestamp: Double, callback: Callback) {
  }

  @ReactMethod
  fun authorizeAllHealthTypes(requestCharacteristics: Boolean, callback: Callback) {
    // requestCharacteristics is not read. Steps authorization goes through the same
    // googleFitService permission request that sleep uses.
    authorizeSteps(callback)
  }

  @ReactMethod
  fun getAuthorizationStatusForSleep(callback: Callback) {
    thread {
      logger.i("Getting authorization status for sleep", TAG)

      try {
        // The same googleFitService.hasPermissions check as for steps, so both statuses always
        // agree.
        val result =
          if (googleFitService.hasPermissions()) {
            "authorized"
          } else {
            "not_determined"
          }
        logger.i("Result: $result", TAG)
        callback.invoke(null, result)
      } catch (e: Exception) {
        logger.e("Exception getting authorization status for sleep", e, TAG)
        callback.invoke(e.message, null)
      }
    }
  }

  @ReactMethod
  fun authorizeSleep(callback: Callback) {
    thread {
      logger.i("Authorizing sleep", TAG)

      try {
        googleFitService.requestPermissions()
        callback.invoke(null, if (googleFitService.hasPermissions()) "authorized" else "not_determined")
      } catch (e: Exception) {
        logger.e("Exception requesting authorization for sleep", e, TAG)
        callback.invoke(e.message, null)
      }
    }
  }

  @ReactMethod
  fun queryForSleep(timestamp: Double, callback: Callback) {
    thread {
      // This debounce key is separate from the one used for steps.
      if (ShouldDebounce(reactApplicationContext, "queryForSleeps", 10)) {
        logger.i("Debouncing call to queryForSleeps", TAG)
      } else {
        val timestampInMillis = timestamp.toLong()
        logger.i("Querying for sleeps on ${LongToDescriptionString(timestampInMillis)}", TAG)

        val date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestampInMillis), ZoneId.systemDefault())
          .withHour(0).withMinute(0).withSecond(0).withNano(0)

        // Starting seven days earlier, the window runs from 15:00 eight days before the given day
        // to 15:00 on that day, for example midnight D becomes D-8 15:00 to D 15:00.
        val beginDate = date.minusDays(7).minusHours(9).toEpochSecond() * 1000
        val endDate = date.plusHours(15).toEpochSecond() * 1000

        val sleeps = googleFitService.getSleepSessions(beginDate, endDate)
        val sleepSessions = GoogleFitSleepSession.toNativeArray(sleeps)

        logger.i("Found ${sleepSessions.size()} sleep sessions", TAG)
        callback.invoke(null, sleepSessions)
      }
    }
  }


  @ReactMethod
  fun getAuthorizationStatusForMotion(callback: Callback) {
    // Motion is reported as authorized without any check.
    callback.invoke(null, "authorized")
  }

  @ReactMethod fun getSoftSleep(forceLock: Boolean, sendToBackend: Boolean, callback: Callback) {
    // The current time is passed in epoch seconds, which getSoftSleepWithDate expects, unlike the
    // millisecond timestamps of queryForSteps and queryForSleep.
    getSoftSleepWithDate(forceLock, ZonedDateTime.now().toEpochSecond().toDouble(), sendToBackend, callback)
  }

  @ReactMethod
  fun getSoftSleepWithDate(
    forceLock: Boolean,
    timestamp: Double,
    sendToBackend: Boolean = true,
    callback: Callback
  ) {
    coroutineScope.launch {
      // Check-only calls use their own debounce key, so a check does not suppress a later call
      // that sends to the backend.
      val requestId = if (sendToBackend) "getSoftSleep" else "getSoftSleep_check"

      // Debounced calls and calls made while isRestrictedSleepCreationTime() is true receive three
      // nulls, meaning no error and no result. This is distinct from the "Unable to find
      // SoftSleep" error.
      if (ShouldDebounce(reactApplicationContext, requestId, 10) || isRestrictedSleepCreationTime()) {
        logger.i("Debouncing call to getSoftSleepWithDate", TAG)
        callback.invoke(null, null, null)
        return@launch
      }

      logger.i("Getting SoftSleep", TAG)

      // Either value may be null and is passed through unchanged, unlike the bulk methods, which
      // stop when either is missing.
      val personId = sharedPreferences.getString("Nyx:PersonId", null)
      val jwtToken = sharedPreferences.getString("Nyx:JWTToken", null)
      // Seconds are truncated to a Long before scaling, so 1000.9 becomes 1,000,000 ms.
      val date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp.toLong() * 1000), ZoneId.systemDefault())

      val softSleepQuery = softSleepManager.getSoftSleep(date, personId, sendToBackend, jwtToken)

      if (softSleepQuery.softSleep != null) {
        val softSleepMap = softSleepQuery.softSleep.toNativeMap()
        logger.i("Found ${softSleepQuery.softSleep}", TAG)
        callback.invoke(null, softSleepMap, null)
      } else {
        callback.invoke("Unable to find SoftSleep", null, null)
      }
    }
  }

  @ReactMethod
  fun getHistoricalSoftSleeps(days: Int, callback: Callback) {
    coroutineScope.launch {
      // Historical fetches use a limit of 60 where the single-day queries use 10.
      if (ShouldDebounce(reactApplicationContext, "getHistoricalSoftSleeps", 60)) {
        logger.i("Debouncing call to getHistoricalSoftSleeps", TAG)
        return@launch
      }

      logger.i("Getting historical SoftSleeps for the last $days days", TAG)

      val personId = sharedPreferences.getString("Nyx:PersonId", null)
      val jwtToken = sharedPreferences.getString("Nyx:JWTToken", null)

      // Without both credentials the method logs and stops before contacting softSleepManager.
      if (personId == null || jwtToken == null) {
          logger.e("Missing auth params to perform getBulkSoftSleeps", null, TAG)
          return@launch
      }

      // Only the day count is overridden; the other getBulkSoftSleeps parameters keep their
      // defaults.
      val results = softSleepManager.getBulkSoftSleeps(personId, jwtToken, days = days)

      logger.i("Found ${results.daysFound} historical SoftSleeps", TAG)
      callback.invoke(null, results.nativeMap, false)
    }
  }

  /**
   * Nulls are skipped. Each soft sleep can count toward both totals: once if duration() is within
   * [60, 720] inclusive, and once if its end falls on one of the last seven local dates. Two
   * sleeps ending on the same date both count. For example, 8 in range with 4 recent gives true,
   * and 6 in range gives false regardless of recency.
   */
  private fun checkIfEligibleForPSA(softSleepQueries: List<SoftSleepQuery>): Boolean {
    var isEligible = false
    val last7Dates = mutableListOf<String>()

    // 0..6 is inclusive, giving today plus the six previous days. Dates are compared as formatted
    // strings, so time of day is ignored.
    for (i in 0..6) {
      val date = ZonedDateTime.now().minusDays(i.toLong())
      val epochMillis = date.toEpochSecond() * 1000
      last7Dates.add(LongToDateString(epochMillis))
    }
    logger.i("Last 7 dates: $last7Dates", TAG)

    val softSleeps = softSleepQueries.map { it.softSleep }

    var reasonableCount = 0
    var last7Count = 0
    for (softSleep in softSleeps) {
      if (softSleep == null) continue
      if (softSleep.duration() >= 60 && softSleep.duration() <= 720) reasonableCount++
      if (last7Dates.contains(LongToDateString(softSleep.endDate))) last7Count++
    }

    if (reasonableCount >= 7 && last7Count >= 4) {
      isEligible = true
    }

    logger.i("softSleep -> Eligible: $isEligible, Reasonable: $reasonableCount, Last 7: $last7Count", TAG)

    return isEligible
  }

  @ReactMethod
  fun queryAndPrepareBulkIngestionPayload(callback: Callback) {
    coroutineScope.launch {
      // This local value shadows the injected sharedPreferences field and opens the "react-native"
      // preferences file directly.
      val sharedPreferences = reactApplicationContext.getSharedPreferences("react-native", Context.MODE_PRIVATE)

      val personId = sharedPreferences.getString("Nyx:PersonId", null)
      val jwtToken = sharedPreferences.getString("Nyx:JWTToken", null)

      if (personId == null || jwtToken == null) {
          logger.e("Missing auth params to perform getBulkSoftSleeps", null, TAG)
          return@launch
      }
      
      // Days and both query flags keep their getBulkSoftSleeps defaults. This callback receives
      // two arguments, where the sibling methods pass a third, false.
      val results = softSleepManager.getBulkSoftSleeps(personId, jwtToken)

      logger.i("Found ${results.daysFound} historical SoftSleeps", TAG)
      callback.invoke(null, results.nativeMap)
    }
  }

  @ReactMethod
  fun sendBulkIngestionPayload(useStepBasedQueries: Boolean, useDBBackfillQueries: Boolean, callback: Callback) {
    coroutineScope.launch {
      val sharedPreferences = reactApplicationContext.getSharedPreferences("react-native", Context.MODE_PRIVATE)

      val personId = sharedPreferences.getString("Nyx:PersonId", null)
      val jwtToken = sharedPreferences.getString("Nyx:JWTToken", null)

      if (personId == null || jwtToken == null) {
          logger.e("Missing auth params to perform getBulkSoftSleeps", null, TAG)
          return@launch
      }
      
      // Both query-mode flags are forwarded as named arguments, and days keeps its default.
      val results = softSleepManager.getBulkSoftSleeps(personId, jwtToken, useStepBasedQueries = useStepBasedQueries, useDBBackfillQueries = useDBBackfillQueries)

      logger.i("Found ${results.daysFound} historical SoftSleeps", TAG)
      callback.invoke(null, results.nativeMap, false)
    }
  }

  @ReactMethod
  fun getBulkSoftSleeps(useStepBasedQueries: Boolean, callback: Callback) {
    coroutineScope.launch {
      if (ShouldDebounce(reactApplicationContext, "getBulkSoftSleeps", 60)) {
        logger.i("Debouncing call to getBulkSoftSleeps", TAG)
        return@launch
      }

      logger.i("Getting bulk SoftSleeps (useStepBasedQueries=$useStepBasedQueries)", TAG)

      // Credentials are read from the "react-native" file after the debounce check, so a debounced
      // call never touches preferences.
      val sharedPreferences = reactApplicationContext.getSharedPreferences("react-native", Context.MODE_PRIVATE)
      val personId = sharedPreferences.getString("Nyx:PersonId", null)
      val jwtToken = sharedPreferences.getString("Nyx:JWTToken", null)

      if (personId == null || jwtToken == null) {
          logger.e("Missing auth params to perform getBulkSoftSleeps", null, TAG)
          return@launch
      }

      val results = softSleepManager.getBulkSoftSleeps(personId, jwtToken, useStepBasedQueries = useStepBasedQueries)

      logger.i("Found ${results.daysFound} historical SoftSleeps", TAG)
      callback.invoke(null, results.nativeMap, false)
    }
  }

  @ReactMethod
  fun setupBackgroundSoftSleeps() {
    // This method is a no-op in the Android implementation
  }

  @ReactMethod fun addUsageActivity(type: String) {
    // Nothing is returned to JavaScript; each call spawns its own thread for the write.
    thread {
      userActivityInteractor.addUserActivity(type)
    }
  }

  @ReactMethod fun getUserActivity(callback: Callback) {
    thread {
      // The read and its conversion to a bridge array both happen on the background thread before
      // the callback.
      val data = userActivityInteractor.getUserActivity()
      val activities = UserActivity.toNativeArray(data)

      callback.invoke(null, activities)
    }
  }

  @ReactMethod fun cleanUserActivity(hours: Double) {
    thread {
      // The cutoff is now minus the hours truncated to a whole number, so 2.9 removes entries
      // older than 2 hours. It is expressed in epoch milliseconds.
      val date = ZonedDateTime.now().minusHours(hours.toLong()).toEpochSecond() * 1000

      userActivityInteractor.cleanUserActivity(date)
    }
  }

  @ReactMethod fun clearUserActivity() {
    thread {
      userActivityInteractor.clearAllUserActivity()
    }
  }

  @ReactMethod
  fun setSleepDebtDelta(value: Double) {
    // value is multiplied by 60 and rounded to an Int for deltaMinutes, so 1.25 gives 75 and -0.51
    // gives -31.
    val sleepDebtDelta = SleepDebtDelta(
      sleepDate = dateStringInTimeZone(Date()),
      deltaMinutes = (value * 60).roundToInt(),
      pushDate = Date()
    )
    // Written under a single fixed key, so each call replaces the previous delta.
    sharedPrefsUtil.writeObject("sleep_debt_delta", sleepDebtDelta)
  }

  @ReactMethod
  fun cleanupProcessedHKSleeps(numDaysToKeep: Int, recentDaysToDelete: Int) {
    coroutineScope.launch {
      logger.i("Cleaning up processed HK sleeps", TAG)
    }
  }

  @ReactMethod
  fun getWatchDetails(promise: Promise) {
    // Every call rejects the promise.
    promise.reject(Exception("No watchkit on Android"))
  }

  @ReactMethod
  fun isTestFlight(callback: Callback) {
    callback.invoke(null, false)
  }

  @ReactMethod fun log(message: String) {
    logger.i(message, TAG)
  }

  @ReactMethod
  fun setDefaultForegroundService(isDefaultEnabled: Boolean) {
    // After the default is stored, the binding follows the effective enabled state read back from
    // storage, not the argument.
    setDefaultForegroundService(reactApplicationContext, isDefaultEnabled)
    if (isForegroundServiceEnabled(reactApplicationContext)) {
      MainApplication.instance.bindService()
    } else {
      MainApplication.instance.unbindService()
    }
  }

  @ReactMethod
  fun isDefaultForegroundServiceEnabled(callback: Callback) {
    // The unqualified call resolves to the top-level function taking a context, because the member
    // overload takes a Callback.
    val isDefaultEnabled = isDefaultForegroundServiceEnabled(reactApplicationContext)

    callback.invoke(null, isDefaultEnabled)
  }

  @ReactMethod
  fun setForegroundService(isEnabled: Boolean) {
    // Here the binding follows the argument directly.
    com.norvilix.nyx.RiseHealthKit.setForegroundService(reactApplicationContext, isEnabled)
    if (isEnabled) {
      MainApplication.instance.bindService()
    } else {
      MainApplication.instance.unbindService()
    }
  }

  @ReactMethod
  fun isForegroundServiceEnabled(callback: Callback) {
    val isEnabled = isForegroundServiceEnabled(reactApplicationContext)

    callback.invoke(null, isEnabled)
  }

  @ReactMethod
  fun installedHealthApps(callback: Callback) {
    try {
      val writableMap = WritableNativeMap()

      // A missing package makes getPackageInfoCompat throw NameNotFoundException. For
      // HEALTH_CONNECT, both branches use healthConnectService.isAvailable(), so the package
      // lookup never decides its value. Results are keyed by analyticsName.
      for (healthApp in AndroidHealthApp.values()) {
        try {
          reactApplicationContext.packageManager.getPackageInfoCompat(healthApp.packageId)

          val isAvailable = if (healthApp == AndroidHealthApp.HEALTH_CONNECT) {
            healthConnectService.isAvailable()
          } else {
            true
          }

          writableMap.putBoolean(healthApp.analyticsName, isAvailable)
        } catch (exception: PackageManager.NameNotFoundException) {
          if (healthApp == AndroidHealthApp.HEALTH_CONNECT) {
            writableMap.putBoolean(
              healthApp.analyticsName,
              healthConnectService.isAvailable()
            )
          } else {
            writableMap.putBoolean(healthApp.analyticsName, false)
          }
        }
      }

      callback.invoke(null, writableMap)
    } catch (e: Exception) {
      logger.e("Exception checking for installed health apps", e, TAG)
      callback.invoke(e.message, null)
      return
    }
  }

  @ReactMethod
  fun getHealthConnectAuthorizationStatus(callback: Callback) {
    coroutineScope.launch {
      logger.i("Getting Health Connect authorization status for sleep", TAG)


      try {
        // The status has three states: SDK unavailable gives not_determined, granted gives
        // authorized, and anything else gives sharing_denied.
        val result = if (!healthConnectService.isAvailable()) {
          "not_determined"
        } else if (healthConnectService.hasPermissions()) {
          "authorized"
        } else {
          "sharing_denied"
        }

        logger.i("Result: $result", TAG)
        callback.invoke(null, result)
      } catch (e: Exception) {
        // An exception whose message mentions "not initialized" is reported as not_determined and
        // is not logged as an error.
        if (e.message?.contains("not initialized") ?: false) {
          callback.invoke(null, "not_determined")
        } else {
          logger.e("Exception requesting Health Connect authorization for sleep", e, TAG)
          callback.invoke(e.message, null)
        }
      }
    }
  }

  @ReactMethod
  fun authorizeHealthConnect(callback: Callback) {
    coroutineScope.launch {
      logger.i("Authorizing Health Connect", TAG)

      try {
        if (!healthConnectService.isAvailable()) {
          logger.i("Health Connect SDK not available", TAG)
          // Unlike the status query, an unavailable SDK is reported here as not_installed.
          callback.invoke(null, "not_installed")
        } else {
          var result = "authorized"
          if (!healthConnectService.hasPermissions()) {
            // A request is made only when permissions are missing, and any response other than
            // PermissionResponse.Granted maps to not_determined.
            if (healthConnectService.requestPermissions(reactApplicationContext) != PermissionResponse.Granted) {
              result = "not_determined"
            }
          }

          logger.i("Health Connect Permissions: $result", TAG)
          callback.invoke(null, result)
        }
      } catch (e: Exception) {
        logger.e("Exception requesting authorization for Health Connect", e, TAG)
        // A React Native callback may be invoked only once and throws a RuntimeException on a
        // second call. This guards against a failure that happens after the success callback
        // already ran.
        try {
          callback.invoke(e.message, null)
        } catch (e: RuntimeException) {
          logger.e("Already invoked callback earlier", e, TAG)
        }
      }
    }
  }

  @ReactMethod
  fun openHealthConnectSettings() {
    healthConnectService.openHealthConnectSettings()
  }

  @ReactMethod
  fun openApplication(packageName: String, promise: Promise) {
    val manager = reactApplicationContext.packageManager

    try {
      // Any exception from resolving or starting the launch intent rejects the promise instead of
      // escaping to the bridge.
      reactApplicationContext.startActivity(manager.getLaunchIntentForPackage(packageName))
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject(exception)
    }

  }

  @ReactMethod
  fun startQualifiedTrialTask() {
    // The qualified-trial worker is scheduled to run 14 hours after this call.
    val delay = Duration.ofHours(14)
    riseWorkerManager.startQualifiedTrialWorker(reactApplicationContext, delay)
  }

  @ReactMethod
  fun getInstalledWidgets(callback: Callback) {
    logger.i("Getting installed widgets status", TAG)

    // Only the energy schedule widget flag is read. When set, one entry with family "systemSmall"
    // is reported. The array is passed as the callback's first argument, with no error slot before
    // it.
    val energyScheduleWidgetInstalled: Boolean = sharedPrefsUtil.readBoolean("Nyx:energyScheduleWidgetInstalled")

    val installedWidgetsArray = WritableNativeArray()

    if (energyScheduleWidgetInstalled) {
      val widgetMap = WritableNativeMap()
      widgetMap.putString("family","systemSmall")
      installedWidgetsArray.pushMap(widgetMap)
    }

    callback.invoke(installedWidgetsArray)
  }

  @ReactMethod
  fun getSyncedAppTypes(promise: Promise) {
    coroutineScope.launch {
      logger.i("Getting synced app types", TAG)

      // The window covers the last 30 days up to now, in epoch milliseconds. currentTime drops the
      // sub-second part.
      val date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Date().time), ZoneId.systemDefault())
      val thirtyDaysAgo = date.minusDays(30).toEpochSecond() * 1000
      val currentTime = date.toInstant().epochSecond * 1000

      // Each source is fetched on its own. A failure is logged under the "SoftSleepManager" tag
      // and becomes an empty list, so the other source still contributes.
      val healthConnectSleepSessions: List<GoogleFitSleepSession> = try {
        healthConnectService.getSleepSessions(
          thirtyDaysAgo,
          currentTime
        )
      } catch (exception: Exception) {
        val message = exception.message ?: "Exception fetching Health Connect sleep activities"

        logger.e(message, exception, "SoftSleepManager")
        emptyList()
      }

      val healthConnectStepActivities: List<StepsRecord> = try {
        healthConnectService
          .getStepRecords(
            thirtyDaysAgo,
            currentTime
          )
      } catch (exception: Exception) {
        val message = exception.message ?: "Exception fetching Health Connect step activities"

        logger.e(message, exception, "SoftSleepManager")
        emptyList()
      }

      val writableArray = WritableNativeArray()
      // Sleep session sources come first, then step record origin package names. distinct keeps
      // the first occurrence of each, and the promise always resolves, possibly with an empty
      // array.
      val appTypes = healthConnectSleepSessions.map {
        it.source
      }.plus(
        healthConnectStepActivities.map {
          it.metadata.dataOrigin.packageName
        }
      ).distinct()

      appTypes.forEach {
        writableArray.pushString(it)
      }

      promise.resolve(writableArray)
    }
  }

}
