/*
 * Wraps the Health Connect client so callers can check and request read access to steps, sleep and
 * exercise data, and can read step and sleep data between two epoch-millisecond times. The client
 * is created only when the SDK reports it is available, either in the init block or later in
 * hasPermissions, and the public getters throw if it still is not set. Reads pass through two
 * private helpers that call hasPermissions first and return an empty list when it is false or
 * throws. requestPermissions suspends until healthPermissionsCallback is invoked with the set of
 * granted permissions.
 */
package com.norvilix.nyx.RiseHealthKit

import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.facebook.react.bridge.ReactApplicationContext
import com.norvilix.nyx.MainActivity
import com.norvilix.nyx.utilities.RiseLogger
import java.time.Duration
import java.time.Instant
import java.util.Date
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine

class HealthConnectService(
    val context: Context,
    val logger: RiseLogger
) {
    private lateinit var healthConnectClient: HealthConnectClient
    /**
     * Replaced on every requestPermissions call, so only the most recent request gets the result;
     * reading it before any request throws because it is lateinit.
     */
    lateinit var healthPermissionsCallback: (Set<String>) -> Unit

    init {
        // When the SDK is not available the client stays unset, and hasPermissions tries to create
        // it again later.
        if (!isInitialized() && isAvailable()) {
            initialize()
        }
    }

    private fun isInitialized(): Boolean {
        return ::healthConnectClient.isInitialized
    }

    private fun initialize() {
            healthConnectClient = HealthConnectClient.getOrCreate(context)
    }

    val healthPermissionContract = PermissionController.createRequestPermissionResultContract()

    /**
     * Returns true only if every entry in PERMISSIONS is granted, so extra grants do not matter; a
     * failure to create the client or to query grants gives false.
     */
    suspend fun hasPermissions(): Boolean {
        if (!isInitialized()) {
            if (!isAvailable()) {
                logger.e("HealthConnect not initialized");
                return false;
            }

            initialize();

            if (!isInitialized()) {
                logger.e("HealthConnect not initialized");
                return false
            }
        }
        return try {
            val permissionController = healthConnectClient.permissionController
            val granted = permissionController.getGrantedPermissions()
            granted.containsAll(PERMISSIONS)

        } catch (exception: Exception) {
            logger.e("Permissions Exception", exception, TAG)
            false
        }
    }

    /**
     * Resolves to Granted only when the returned set contains all three permissions. The cast
     * throws if there is no current activity or it is not a MainActivity.
     */
    suspend fun requestPermissions(reactContext: ReactApplicationContext): PermissionResponse {
        return suspendCancellableCoroutine { continuation ->
            val currentActivity: MainActivity = reactContext.currentActivity as MainActivity;

            healthPermissionsCallback = { grantedPermissions ->
                val response = if (grantedPermissions.containsAll(PERMISSIONS)) {
                    PermissionResponse.Granted
                } else {
                    PermissionResponse.Denied
                }

                if(continuation.isActive) {
                    continuation.resume(response)
                }
            }

            // If the launcher is null nothing is launched, and the coroutine stays suspended until
            // it is cancelled.
            currentActivity.requestHealthConnectPermissions?.launch(PERMISSIONS);
        }
    }

    fun openHealthConnectSettings() {
        val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS).apply {
            // This flag is required to start an activity from a Context that may not be an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    /**
     * A missing permission or a failing permission check gives an empty list rather than an error.
     */
    private suspend fun <T : Record> readRecords(start: Instant, end: Instant, type: KClass<T>): List<T> {
        try {
            if (!hasPermissions()) {
                return listOf();
            }
        } catch (exception: Exception) {
            return listOf();
        }

        // A response holds one page; each page token asks for the next until none is left.
        val records = mutableListOf<T>()
        var pageToken: String? = null
        do {
            val request = ReadRecordsRequest(
                type,
                TimeRangeFilter.between(start, end),
                pageToken = pageToken
            );

            // Errors from the client are not caught here and propagate to the public getter.
            val response = healthConnectClient.readRecords(request)
            records += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    /**
     * Sends a single request for one metric, with results grouped into consecutive buckets of
     * timeSlice length between start and end.
     */
    private suspend fun<T : Any> readAggregateByDuration(start: Instant, end: Instant, timeSlice: Duration, type: AggregateMetric<T>): List<AggregationResultGroupedByDuration> {
        try {
            if (!hasPermissions()) {
                return listOf();
            }
        } catch (exception: Exception) {
            return listOf();
        }

        val request = AggregateGroupByDurationRequest(
            setOf(type),
            TimeRangeFilter.between(start, end),
            timeSlice
        )

        return healthConnectClient.aggregateGroupByDuration(request)
    }

    suspend fun getStepData(startDate: Long, endDate: Long): MutableList<StepActivity> {
        logger.d("getStepData", null, TAG);

        if (!isInitialized()) {
            throw Exception("HealthConnect not initialized");
        }

        // One-minute slices mean a one-hour window yields at most 60 step buckets.
        val dataType = StepsRecord.COUNT_TOTAL;
        val readResults = readAggregateByDuration(
            startDate.toInstant(),
            endDate.toInstant(),
            Duration.ofMinutes(1),
            dataType
        )

        return StepActivity.create(readResults, dataType);
    }

    suspend fun getStepRecords(startDate: Long, endDate: Long): List<StepsRecord> {
        logger.d("getStepRecords", null, TAG);

        if (!isInitialized()) {
            throw Exception("HealthConnect not initialized");
        }

        // Returns raw records across all pages, or an empty list without permission.
        return readRecords(startDate.toInstant(), endDate.toInstant(), StepsRecord::class);
    }

    suspend fun getSleepSessions(startDate: Long, endDate: Long): MutableList<GoogleFitSleepSession> {
        logger.i("getSleepSessions", TAG);

        if (!isInitialized()) {
            throw Exception("HealthConnect not initialized");
        }

        val sessions = readRecords(startDate.toInstant(), endDate.toInstant(), SleepSessionRecord::class)

        // The log below reports both the raw session count and the count returned by create.
        val sleepSessions = GoogleFitSleepSession.create(sessions, logger)

        logger.i("[HealthConnect] Found " + sessions.size + " Sleeps, Hydrated " + sleepSessions.size + " from " +
            Date(startDate) + " - " + Date(endDate))

        return sleepSessions
    }

    fun isAvailable(): Boolean {
        // Every status other than SDK_AVAILABLE, such as an update being required, counts as
        // unavailable.
        return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE;
    }

    companion object {
        const val TAG = "HealthConnectService"
        /**
         * All three read permissions must be granted before hasPermissions and requestPermissions
         * report success.
         */
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class)
        )
    }
}
