/*
 * Sends sleep and activity data gathered by the app to remote endpoints as JSON POST requests made
 * with Fuel, each carrying a bearer token in the Authorization header. sendWidget and send both
 * turn one SoftSleepQuery into a QueryData body through getQuery. sendWidget suspends until the
 * reply is parsed into DailyDerivedData, while send only logs the reply. sendBulkIngestion merges
 * many queries into one BulkIngestion body and, once that request answers, uploads the same
 * queries in chunks through sendBulkQueryChunk before writing a timestamp to shared preferences.
 * Where a Fuel callback resumes a coroutine, a resume that throws is caught and logged.
 */
package com.norvilix.nyx.RiseHealthKit

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.norvilix.nyx.utilities.RiseLogger
import com.norvilix.nyx.utilities.SharedPrefsUtil
import com.norvilix.nyx.widget.models.DailyDerivedData
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no mutable state of its own; the injected logger and SharedPrefsUtil are the only
 * collaborators, so one shared instance serves every caller.
 */
@Singleton
class SoftSleepAPI @Inject constructor(
    val logger: RiseLogger,
    val sharedPrefsUtil: SharedPrefsUtil
) {

    companion object {
        const val INGEST_URL = "https://ingest-gateway.example/ingest"
        const val TAG = "SoftSleepAPI"
        const val WIDGET_URL = "https://ingest-gateway.example/widget"
    }

    /**
     * Bridges Fuel's callback to a suspend function with suspendCoroutine. The caller gets the
     * parsed DailyDerivedData, or null when the request fails or the body cannot be parsed.
     */
    suspend fun sendWidget(softSleepQuery: SoftSleepQuery): DailyDerivedData? {
        return suspendCoroutine{
            // getQuery runs before the request is built, so the query time and time zone in the
            // body are read at call time.
            val summary = getQuery(softSleepQuery)
            val gson = Gson()
            val postRequest = Fuel.post(WIDGET_URL)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + summary.jwtToken)
                .body(gson.toJson(summary))

            logger.i("Query Data (sendWidget): ${postRequest.url}", TAG)
            // The handler runs asynchronously once Fuel has a result, and both branches resume the
            // continuation so the suspended caller is released either way.
            postRequest.responseString { result ->
                when (result) {
                    is Result.Failure -> {
                        val ex = result.getException()
                        // Resuming comes before the error log, so the caller is released first;
                        // the catch only logs when resume throws because the continuation was
                        // already resumed.
                        try { it.resume(null) } catch (e: Exception) {
                            logger.e("Already resumed", e)
                        }
                        logger.e("Error Result (sendWidget) " + ex.message, null ,TAG)
                    }
                    is Result.Success -> {
                        val resultBody = result.get()
                        try {
                            // Parsing happens inside the try, so a malformed body throws here
                            // before resume is reached, and the catch below still releases the
                            // caller.
                            it.resume(gson.fromJson(resultBody, DailyDerivedData::class.java))
                        } catch (e: Exception){
                            logger.e("Already resumed", e)
                            // a body that fails to parse answers null, as any other failure does
                            runCatching { it.resume(null) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns as soon as the request is queued. The outcome is only logged, and nothing reaches
     * the caller.
     */
    fun send(softSleepQuery: SoftSleepQuery) {
        val summary = getQuery(softSleepQuery)
        val gson = Gson()
        val postRequest = Fuel.post(INGEST_URL)
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer " + summary.jwtToken)
            .body(gson.toJson(summary))

        logger.i("Query Data (send): ${postRequest.url}", TAG)
        postRequest.responseString { result ->
            when (result) {
                is Result.Failure -> {
                    val ex = result.getException()
                    logger.e("Error Result (send) " + ex.message, null, TAG)
                }
                is Result.Success -> {
                    val resultBody = result.get()
                    logger.i("Result: $resultBody", TAG)
                }
            }
        }
    }

    /**
     * Builds QueryData positionally, so the argument order must match that constructor. Several
     * slots get empty lists, and softSleep, droidSleep and screenSleep are each wrapped in a
     * one-element list before mapping.
     */
    private fun getQuery(softSleepQuery: SoftSleepQuery): QueryData {
        logger.i("Sending SoftSleep for ${softSleepQuery.sleepDate} to backend for processing", TAG)
        // The query time is whole epoch seconds times 1000, so the sub-second part is dropped. For
        // example, 1,700,000,000.750 s becomes 1,700,000,000,000 ms.
        val currentTime = ZonedDateTime.now()
        // The default zone is read on every call, so its id and offset follow any change made on
        // the device between uploads.
        val currentTimeZone = TimeZone.getDefault()

        return QueryData(
            HealthKitActivityInterval.Factory.map(softSleepQuery.stepActivities),
            HealthKitActivityInterval.Factory.map(softSleepQuery.healthConnectStepActivities),
            ApplicationUsageEvent.Factory.map(softSleepQuery.userActivities),
            "Android V1.78.51",
            LongToDateTimeString(softSleepQuery.endDate),
            listOf(),
            softSleepQuery.googleFitSleepSessions,
            softSleepQuery.healthConnectSleepSessions,
            softSleepQuery.androidSleepSegments,
            softSleepQuery.androidSleepClassifications,
            softSleepQuery.activityTransitions,
            softSleepQuery.batteryStatus,
            softSleepQuery.isBackground,
            softSleepQuery.jwtToken,
            listOf(),
            softSleepQuery.personId,
            LongToDateTimeString(currentTime.toEpochSecond() * 1000),
            softSleepQuery.sleepActivities(),
            SleepActivityInterval.Factory.map(listOf(softSleepQuery.softSleep)),
            SleepActivityInterval.Factory.map(listOf(softSleepQuery.droidSleep)),
            SleepActivityInterval.Factory.map(listOf(softSleepQuery.screenSleep)),
            SleepActivityInterval.Factory.map(softSleepQuery.droidSleepML),
            softSleepQuery.sleepDate,
            listOf(),
            "com.norvilix.nyx.android",
            LongToDateTimeString(softSleepQuery.startDate),
            currentTimeZone.id,
            currentTimeZone.utcOffset(),
            softSleepQuery.algoVersion(),
            hasPhysicalActivityPermission = softSleepQuery.hasPhysicalActivityPermission
        )
    }

    fun sendBulkIngestion(softSleepQueries: List<SoftSleepQuery>, personId: String, jwtToken: String) {
        logger.i("Sending ${softSleepQueries.size} SoftSleeps for ingestion", TAG)
        val currentTime = ZonedDateTime.now()
        val currentTimeZone = TimeZone.getDefault()

        // Each list field is flattened across all queries. hasPhysicalActivityPermission comes
        // from the first query only and is null when the list is empty.
        val bulkIngestion =
            BulkIngestion(
                listOf(),
                listOf(),
                "Android V1.78.51",
                listOf(),
                softSleepQueries.flatMap { it.googleFitSleepSessions },
                softSleepQueries.flatMap { it.healthConnectSleepSessions },
                softSleepQueries.flatMap { it.androidSleepSegments },
                softSleepQueries.flatMap { it.androidSleepClassifications },
                softSleepQueries.flatMap { it.activityTransitions },
                softSleepQueries.flatMap { it.batteryStatus },
                isBackground = false,
                jwtToken = jwtToken,
                personId = personId,
                queryDate = LongToDateTimeString(currentTime.toEpochSecond() * 1000),
                sleepActivities = softSleepQueries.bulkSleepActivities(),
                legacySoftsleep = SleepActivityInterval.Factory.map(softSleepQueries.map { it.softSleep }),
                droidSleep = SleepActivityInterval.Factory.map(softSleepQueries.map { it.droidSleep }),
                screenSleep = SleepActivityInterval.Factory.map(softSleepQueries.map { it.screenSleep }),
                droidSleepML = SleepActivityInterval.Factory.map(softSleepQueries.flatMap { it.droidSleepML }),
                source = "com.norvilix.nyx.android",
                tz = currentTimeZone.id,
                utcOffset = currentTimeZone.utcOffset(),
                version = "1.0.0",
                hasPhysicalActivityPermission = softSleepQueries.firstOrNull()?.hasPhysicalActivityPermission
            )

        val gson = Gson()
        val postRequest = Fuel.post("https://api.example/api/bulk-ingest-sleeps")
            .header("Content-type", "application/json")
            .header("Authorization", "Bearer $jwtToken")
            .body(gson.toJson(bulkIngestion))

        logger.d("Bulk Ingestion Data: ${postRequest.url}", null, TAG)
        // Chunk uploads start inside this callback whatever the result is. They wait for the bulk
        // request to finish, but not for it to succeed.
        postRequest.response { result ->
            logger.i("Result: $result", TAG)
            logger.i("Sending query chunks...", TAG)
            // Splits the queries into lists of at most 20; for example, 45 queries give chunks of
            // 20, 20 and 5.
            val softSleepQueryChunks = softSleepQueries.chunked(20)
            // A new scope on the IO dispatcher runs the suspending chunk calls, because the Fuel
            // callback itself cannot suspend. Each call suspends until its response arrives, which
            // keeps the chunks sequential.
            CoroutineScope(Dispatchers.IO).launch {
                // Chunks are sent one after another
                softSleepQueryChunks.forEach { chunk -> sendBulkQueryChunk(chunk, personId, jwtToken) }
                logger.i("[BulkIngestion]: Bulk Upload Complete")
                // Store the bulk upload time, one minute ahead
                sharedPrefsUtil.writeLong("Nyx:BulkUpload", Date().time + TimeUnit.MINUTES.toMillis(1L))
            }
        }
    }

  // Helper chunked endpoint for DEBUGGING. Will call it automatically during BulkIngestion
  suspend fun sendBulkQueryChunk(softSleepQueries: List<SoftSleepQuery>, personId: String, jwtToken: String): Boolean {
    // Resumes false for an empty list without sending anything. Otherwise it resumes true once any
    // response arrives, success or failure, so the Boolean only tells whether a request was made.
    return suspendCoroutine {
      logger.i("Sending ${softSleepQueries.size} queries for debugging", TAG)
      if (softSleepQueries.size == 0){
        try { it.resume(false) } catch (e: Exception){
          logger.e("Already resumed", e)
        }
        // Leaves the lambda so that no request is built after the continuation has been resumed
        // with false.
        return@suspendCoroutine
      }

      val currentTimeZone = TimeZone.getDefault()
      // The whole chunk is mapped into BulkQuery entries in one call, and the body carries its own
      // version string, separate from the one in BulkIngestion.
      val bulkQueryChunk = BulkQueryChunk(
        BulkQuery.Factory.map(softSleepQueries),
        "Android V1.78.51",
        isBackground = false,
        jwtToken = jwtToken,
        personId = personId,
        source = "com.norvilix.nyx.android",
        tz = currentTimeZone.id,
        utcOffset = currentTimeZone.utcOffset(),
        version = "0.0.2"
      )

      val gson = Gson()
      val postRequest = Fuel.post("https://api.example/api/bulk-ingest-queries")
        .header("Content-type", "application/json")
        .header("Authorization", "Bearer $jwtToken")
        .body(gson.toJson(bulkQueryChunk))

      logger.d("Bulk Query Chunk Data: ${postRequest.url}", null, TAG)
      // The result is only logged; resume(true) follows for every response, so callers cannot tell
      // a failed chunk from a successful one.
      postRequest.response { result ->
        logger.i("Result: $result", TAG)
        try { it.resume(true) } catch (e: Exception){
          logger.e("Already resumed", e)
        }
      }
    }
  }

}
