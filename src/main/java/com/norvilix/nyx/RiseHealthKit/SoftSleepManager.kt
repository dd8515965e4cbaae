/*
 * Builds sleep data for one sleep date and runs several sleep-detection algorithms on it.
 * getSoftSleep(queryDate, …) is the core path: it reads a 24-hour window of step counts (Google
 * Fit and Health Connect), user activity, sleep segments and classifications, activity transitions
 * and battery status. It runs the legacy, DroidSleep, DroidSleep ML and screen algorithms, packs
 * inputs and results into a SoftSleepQuery, and can send that to the backend. The widget and
 * no-date entry points delegate to it. Bulk ingestion combines session-based, per-day step-based
 * and optional database-replay queries into one upload.
 */
package com.norvilix.nyx.RiseHealthKit

import android.content.Context
import com.norvilix.nyx.RiseHealthKit.domain.interactors.ActivityTransitionInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.BatteryStatusInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepClassificationInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.SleepSegmentInteractor
import com.norvilix.nyx.RiseHealthKit.domain.interactors.UserActivityInteractor
import com.norvilix.nyx.RiseHealthKit.droidsleep.DroidSleepAlgorithm
import com.norvilix.nyx.RiseHealthKit.droidsleep.ScreenSleepAlgorithm
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepQueryData
import com.norvilix.nyx.RiseHealthKit.droidsleepml.DroidSleepModelInference
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepQueryDataExt
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleepAlgorithm
import com.norvilix.nyx.RiseHealthKit.worker.RiseSleepApiWorker
import com.norvilix.nyx.utilities.RiseLogger
import com.norvilix.nyx.widget.models.DailyDerivedData
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZonedDateTime
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Singleton under Hilt, so one instance and its injected services are shared by every caller in
 * the component.
 */
@Singleton
class SoftSleepManager @Inject constructor(
    private val droidSleepAlgorithm: DroidSleepAlgorithm,
    private val droidSleepMLAlgorithm: DroidSleepModelInference,
    private val screenSleepAlgorithm: ScreenSleepAlgorithm,
    private val softSleepAlgorithm: SoftSleepAlgorithm,
    private val softSleepAPI: SoftSleepAPI,

    private val userActivityInteractor: UserActivityInteractor,
    private val sleepSegmentInteractor: SleepSegmentInteractor,
    private val sleepClassificationInteractor: SleepClassificationInteractor,
    private val activityTransitionInteractor: ActivityTransitionInteractor,
    private val batteryStatusInteractor: BatteryStatusInteractor,
    private val healthConnectService: HealthConnectService,
    private val googleFitService: GoogleFitService,
    private val logger: RiseLogger,

    @ApplicationContext private val context: Context
) {

    companion object {
        const val TAG = "SoftSleepManager"
        /**
         * Default for getBulkSoftSleeps; false means the database replay in
         * getRecentDBBasedQueries runs only when a caller passes true.
         */
        const val USE_DB_BACKFILL_QUERIES = false

        /**
         * Default for getBulkSoftSleeps; true adds one Health Connect step-based query per day
         * that has steps.
         */
        const val USE_STEP_BASED_QUERIES = true

        /**
         * getRecentDBBasedQueries replays days 1 through this value back from now, so today is
         * never included.
         */
        const val DB_BACKFILL_MAX_DAYS = 7
    }

    /**
     * Returns null only when the restricted-time check fires; otherwise it queries the window
     * ending at 15:00 today and sends to the backend when jwtToken is non-null.
     */
    suspend fun getSoftSleep(personId: String? = null, jwtToken: String? = null, isBackground: Boolean = false): SoftSleepQuery? {
        // Skip processing during restricted sleep creation times
        if (isRestrictedSleepCreationTime()) {
            return null
        }
        return getSoftSleep(ZonedDateTime.now(), personId, jwtToken = jwtToken, isBackground = isBackground)
    }

    /**
     * Passes sendToBackend = false so the full query is not posted through send; the built query
     * goes to the widget endpoint instead, and its result is returned.
     */
    suspend fun getSoftSleepForWidget(queryDate: ZonedDateTime = ZonedDateTime.now(), personId: String? = null, jwtToken: String? = null, isBackground: Boolean = false): DailyDerivedData? {
        // Skip processing during restricted sleep creation times
        if (isRestrictedSleepCreationTime()) {
            return null
        }

        return softSleepAPI.sendWidget(getSoftSleep(queryDate, personId, false, jwtToken, isBackground = isBackground))
    }

    suspend fun getSoftSleep(queryDate: ZonedDateTime, personId: String? = null, sendToBackend: Boolean? = true, jwtToken: String? = null, isBackground: Boolean = false): SoftSleepQuery {
        // Midnight of queryDate in queryDate's own zone; the window is built from it.
        val queryDayStart = queryDate.withHour(0).withMinute(0).withSecond(0).withNano(0)
        // The window runs from 9 hours before midnight to 15 hours after it. For a queryDate of
        // day D at 08:30, that is 15:00 on D-1 to 15:00 on D. The nanoseconds are already zeroed,
        // so toEpochSecond * 1000 loses nothing. Hour arithmetic on ZonedDateTime follows the
        // instant timeline, so the span is 24 elapsed hours even across a DST change.
        val startDate = queryDayStart.minusHours(9).toEpochSecond() * 1000
        val endDate = queryDayStart.plusHours(15).toEpochSecond() * 1000
        // The sleep date comes from the window end, so a night running from D-1 into D is labelled
        // with D.
        val sleepDate = LongToDateString(endDate)

        logger.i("Getting SoftSleep for $sleepDate, querying data ${LongToDescriptionString(startDate)} to ${LongToDescriptionString(endDate)}", TAG)

        // Unlike the Health Connect read below, this call is not wrapped, so an exception here
        // escapes getSoftSleep before any algorithm runs.
        val googleFitStepData = googleFitService.getStepData(startDate, endDate)
        logger.i("Found ${googleFitStepData.size} step activities", TAG)

        // A failure becomes an empty list, so the merge below still proceeds with Google Fit steps
        // only.
        val healthConnectStepData = try {
            healthConnectService.getStepData(startDate, endDate)
        } catch (exception: Exception) {
            logger.e(exception.message ?: "Exception fetching Health Connect step activities", exception, TAG)
            emptyList<StepActivity>()
        }
        logger.i("Found ${healthConnectStepData.size} Health Connect step activities", TAG)

        // The merged steps feed the algorithms, while the two per-source lists are kept separately
        // in the SoftSleepQuery.
        val stepData = StepActivity.merge(googleFitStepData, healthConnectStepData)

        // Migrate legacy text-file data into the database
        userActivityInteractor.migrateUserActivityFromTxtFile()
        // The migration call just above runs before this read, so rows moved from the text file
        // fall inside this query.
        val userActivity = userActivityInteractor.getUserActivityBetween(startDate, endDate)

        // These sessions are not given to any algorithm; they are only carried in the
        // SoftSleepQuery.
        val googleFitSleepSessions = googleFitService.getSleepSessions(startDate, endDate)

        // A failure becomes an empty list, the same as when Health Connect has no sessions.
        val healthConnectSleepSessions = try {
            healthConnectService.getSleepSessions(startDate, endDate)
        } catch (exception: Exception) {
            logger.e(exception.message ?: "", exception, TAG)
            emptyList<GoogleFitSleepSession>()
        }

        // Migrate legacy text-file data into the database
        sleepSegmentInteractor.migrateSleepSegmentsFromTxtFile()
        sleepClassificationInteractor.migrateSleepClassificationsFromTxtFile()
        // Both migrations run before these reads, so migrated segments and classifications are
        // included.
        val androidSleepSegments = sleepSegmentInteractor.getSleepSegmentsBetween(startDate, endDate)
        val sleepClassifications = sleepClassificationInteractor.getSleepClassifications(startDate, endDate)
        // Activity transitions and sleep segments reach only the SoftSleepQuery. Battery status
        // also reaches the ML input, but none of the three reach SleepQueryData.
        val activityTransitions = activityTransitionInteractor.getActivityTransitions(startDate, endDate)
        val batteryStatus = batteryStatusInteractor.getBatteryStatuses(startDate, endDate)

        // One input is shared by the legacy, DroidSleep and screen algorithms. tz is the device
        // default zone, which can differ from queryDate's own zone.
        val sleepQueryData = SleepQueryData(
            androidSleepClassifications = sleepClassifications,
            stepActivities = stepData,
            userActivities = userActivity,
            tz = TimeZone.getDefault().id,
            isBackground = isBackground
        )

        // Mixes named and positional arguments, which Kotlin accepts only while the positional
        // ones stay in the declared parameter order.
        val sleepQueryDataML = SleepQueryDataExt(
            androidSleepClassifications = sleepClassifications,
            stepActivities = stepData,
            userActivities = userActivity,
            batteryStatus = batteryStatus,
            sleepDate,
            TimeZone.getDefault().id,
            isBackground
        )

        // Each algorithm has its own try/catch, so an exception turns only that result into null
        // and the remaining algorithms still run.
        val softSleepResult = try {
            softSleepAlgorithm.findSoftSleep(sleepQueryData)
        } catch (exception: Exception) {
            logger.e(exception.message ?: "", exception, TAG)
            null
        }
        logger.i("Found $softSleepResult", TAG)

        val droidSleepResult = try {
            droidSleepAlgorithm.findDroidSleep(sleepQueryData)
        } catch (exception: Exception) {
            logger.e(exception.message ?: "", exception, TAG)
            null
        }

        // Timing starts before the ML call. The duration is computed inside also, so only a
        // successful run is timed and logged. Integer division truncates: 2,499,999 ns logs as
        // 2ms.
        val startTime = System.nanoTime()
        val droidSleepResultML = try {
            droidSleepMLAlgorithm.findDroidSleepML(sleepQueryDataML).also { 
                val durationMS = (System.nanoTime() - startTime) / 1_000_000
                // Catching logging errors here keeps a logger failure from reaching the outer
                // catch and discarding a valid ML result as null.
                try {
                    logger.info(
                        message =  "DroidSleepML Ran Successfully in ${durationMS}ms",
                        metadata = mapOf("durationMs" to durationMS)
                    )
                } catch (exception: Exception) {
                    logger.e(exception.message ?: "", exception, TAG)
                }

            }
        } catch (exception: Exception) {
            logger.e(exception.message ?: "", exception, TAG)
            null
        }
        val screenSleepResult = try {
            screenSleepAlgorithm.findSleep(sleepQueryData)
        } catch (exception: Exception) {
            logger.e(exception.message ?: "", exception, TAG)
            null
        }
        // Positional arguments must match SoftSleepQuery's constructor order; the named ones after
        // them fill the remaining fields. The ML result is coerced with orEmpty, so a failed run
        // is stored as empty rather than null.
        val sleepQuery = SoftSleepQuery(
            softSleepResult,
            droidSleepResult,
            droidSleepResultML.orEmpty(),
            screenSleepResult,
            googleFitSleepSessions,
            healthConnectSleepSessions,
            androidSleepSegments,
            sleepClassifications,
            activityTransitions,
            batteryStatus,
            googleFitStepData,
            healthConnectStepData,
            userActivity,
            personId = personId,
            jwtToken = jwtToken,
            startDate = startDate,
            endDate = endDate,
            sleepDate = sleepDate,
            isBackground,
            hasPhysicalActivityPermission = RiseSleepApiWorker.activityRecognitionPermissionApproved(context)
        )

        // Sending needs a non-null token and sendToBackend exactly true; a null sendToBackend
        // counts as false. The query is returned either way.
        if (jwtToken != null && sendToBackend == true) {
            softSleepAPI.send(sleepQuery)
        }

        return sleepQuery
    }

    /**
     * Skips the read when permissions are missing and turns exceptions into an empty list, so bulk
     * ingestion continues without Health Connect sessions.
     */
    private suspend fun getHistoricalHealthConnectSleepSessions(startDate: Long, endDate: Long): List<GoogleFitSleepSession> {
        if (!healthConnectService.hasPermissions()) return emptyList()

        logger.i("[HistoricalSleep] Fetching Health Connect sleeps")
        return try {
            healthConnectService.getSleepSessions(startDate, endDate)
        } catch (exception: Exception) {
            logger.e(
                exception.message ?: "[HistoricalSleep] Exception fetching Health Connect sleep activities",
                exception,
                TAG
            )
            emptyList()
        }
    }

    /**
     * Checks permissions, but a failure from getSleepSessions is not caught and propagates out of
     * getBulkSoftSleeps.
     */
    private fun getHistoricalGoogleFitSleepSessions(startDate: Long, endDate: Long): List<GoogleFitSleepSession> {
        if (!googleFitService.hasPermissions()) return emptyList()

        logger.i("[HistoricalSleep] Fetching Google Fit sleeps")
        return googleFitService.getSleepSessions(startDate, endDate)
    }

    /**
     * Builds at most one query per day, with dayIndex 0 being today. Days without steps, including
     * days whose fetch failed, are skipped, so the list can be shorter than days. With days at 0
     * or below, the loop never runs.
     */
    private suspend fun getHistoricalStepBasedQueries(days: Int): List<SoftSleepQuery> {
        if (!healthConnectService.hasPermissions()) {
            logger.i("[HistoricalSteps] Health Connect permissions not granted, skipping", TAG)
            return emptyList()
        }

        // Captured once so every day's window is computed from the same instant.
        val now = ZonedDateTime.now()
        val activityRecognitionPermissionApproved = RiseSleepApiWorker.activityRecognitionPermissionApproved(context)
        val sleepQueries = mutableListOf<SoftSleepQuery>()

        for (dayIndex in 0 until days) {
            val dayStart = now
                .minusDays(dayIndex.toLong())
                .withHour(0).withMinute(0).withSecond(0).withNano(0)
            // Same 15:00-to-15:00 window as getSoftSleep, shifted back dayIndex days.
            val startDate = dayStart.minusHours(9).toEpochSecond() * 1000
            val endDate = dayStart.plusHours(15).toEpochSecond() * 1000
            val sleepDate = LongToDateString(endDate)

            val stepData = try {
                healthConnectService.getStepData(startDate, endDate)
            } catch (exception: Exception) {
                logger.e(
                    exception.message ?: "[HistoricalSteps] Exception fetching step data",
                    exception,
                    TAG
                )
                emptyList<StepActivity>()
            }

            // Also catches the empty list returned after a failed fetch, so no query is built from
            // missing data.
            if (stepData.isEmpty()) {
                logger.i(
                    "[HistoricalSteps] No step data for $sleepDate, skipping",
                    TAG
                )
                continue
            }

            logger.i(
                "[HistoricalSteps] Found ${stepData.size} step activities for $sleepDate",
                TAG
            )

            // Only steps are supplied and isBackground is false; classifications and user
            // activities are empty lists for historical days.
            val sleepQueryData = SleepQueryData(
                androidSleepClassifications = emptyList(),
                stepActivities = stepData,
                userActivities = emptyList(),
                sleepDate = sleepDate,
                tz = TimeZone.getDefault().id,
                isBackground = false
            )

            // Only the legacy and screen algorithms run per historical day; DroidSleep and the ML
            // model are not invoked here.
            val softSleepResult = try {
                softSleepAlgorithm.findSoftSleep(sleepQueryData)
            } catch (exception: Exception) {
                logger.e(
                    exception.message ?: "[HistoricalSteps] Exception running SoftSleepAlgorithm",
                    exception,
                    TAG
                )
                null
            }

            val screenSleepResult = try {
                screenSleepAlgorithm.findSleep(sleepQueryData)
            } catch (exception: Exception) {
                logger.e(
                    exception.message ?: "[HistoricalSteps] Exception running ScreenSleepAlgorithm",
                    exception,
                    TAG
                )
                null
            }

            logger.i(
                "[HistoricalSteps] SoftSleep result for $sleepDate: $softSleepResult",
                TAG
            )
            logger.i(
                "[HistoricalSteps] ScreenSleep result for $sleepDate: $screenSleepResult",
                TAG
            )

            // Fields that are not passed take the SoftSleepQuery constructor defaults. The
            // permission flag is the one read once before the loop.
            sleepQueries.add(
                SoftSleepQuery(
                    softSleep = softSleepResult,
                    screenSleep = screenSleepResult,
                    healthConnectStepActivities = stepData,
                    startDate = startDate,
                    endDate = endDate,
                    sleepDate = sleepDate,
                    isBackground = false,
                    hasPhysicalActivityPermission = activityRecognitionPermissionApproved
                )
            )
        }

        logger.i(
            "[HistoricalSteps] Generated ${sleepQueries.size} step-based queries",
            TAG
        )
        return sleepQueries
    }

    /**
     * Uses one window covering all days rather than one per day. With days = 14, the start is
     * 15:00 yesterday minus 13 days (15:00 fourteen days ago) and the end is 15:00 today.
     */
    private suspend fun getHistoricalSleepSessions(days: Int): List<SoftSleepQuery> {
        val todayStart = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0)
        val startDate =
            todayStart.minusHours(9).minusDays(days.toLong() - 1).toEpochSecond() * 1000
        val endDate = todayStart.plusHours(15).toEpochSecond() * 1000

        val activityRecognitionPermissionApproved = RiseSleepApiWorker.activityRecognitionPermissionApproved(context)
        val healthConnectSleeps = getHistoricalHealthConnectSleepSessions(startDate, endDate)
        val googleFitSleeps = getHistoricalGoogleFitSleepSessions(startDate, endDate)
        // The merged list feeds only the count and the check below; the returned queries are built
        // from the two unmerged lists.
        val sleepSessions = GoogleFitSleepSession.merge(healthConnectSleeps, googleFitSleeps)

        logger.i(
            "[HistoricalSleep] Total Local Sleep Sessions Found: ${sleepSessions.size}"
        )

        // Needs at least 7 sessions, with the latest ending today; the outcome only writes a log
        // line.
        if (sleepSessions.size >= 7) {
            val mostRecentSession = sleepSessions.maxByOrNull { it.endDate }

            if (mostRecentSession != null && isToday(mostRecentSession.endDate)) {
                logger.i("[HistoricalSleep] Enough local sleep data for PSA")
            }
        }

        // Emits one query per session, Health Connect first and then Google Fit. Each query
        // carries the whole multi-day window and a sleepDate taken from its end (today), not from
        // the session itself.
        return healthConnectSleeps.map { session ->
            SoftSleepQuery(
                googleFitSleepSessions = emptyList(),
                healthConnectSleepSessions = listOf(session),
                startDate = startDate,
                endDate = endDate,
                sleepDate = LongToDateString(endDate),
                isBackground = false,
                hasPhysicalActivityPermission = activityRecognitionPermissionApproved
            )
        } + googleFitSleeps.map { session ->
            SoftSleepQuery(
                googleFitSleepSessions = listOf(session),
                healthConnectSleepSessions = emptyList(),
                startDate = startDate,
                endDate = endDate,
                sleepDate = LongToDateString(endDate),
                isBackground = false,
                hasPhysicalActivityPermission = activityRecognitionPermissionApproved
            )
        }
    }
    
    /**
     * True when any on-device sensor list is non-empty; steps and sleep sessions are not
     * considered.
     */
    private fun hasLocalSensorData(query: SoftSleepQuery): Boolean {
        return query.androidSleepClassifications.isNotEmpty() || 
               query.activityTransitions.isNotEmpty() || 
               query.userActivities.isNotEmpty() ||
               query.androidSleepSegments.isNotEmpty() ||
               query.batteryStatus.isNotEmpty()
    }
    
    /**
     * Replays the full getSoftSleep pipeline (migrations, all algorithms) for each past day with
     * sendToBackend = false and no token, so nothing is sent per day. This also bypasses the
     * restricted-time check in the public overloads.
     */
    private suspend fun getRecentDBBasedQueries(): List<SoftSleepQuery> {
        val now = ZonedDateTime.now()
        val queries = mutableListOf<SoftSleepQuery>()
        
        for (daysBack in 1..DB_BACKFILL_MAX_DAYS) {
            val targetDate = now.minusDays(daysBack.toLong())
            val query = getSoftSleep(targetDate, sendToBackend = false)
            
            if (hasLocalSensorData(query)) {
                logger.i("[DBBackfill] Found sensor data for ${query.sleepDate}: classifications=${query.androidSleepClassifications.size}, transitions=${query.activityTransitions.size}", TAG)
                queries.add(query)
            } else {
                logger.i("[DBBackfill] No local sensor data for ${query.sleepDate}, skipping", TAG)
            }
        }
        
        logger.i("[DBBackfill] Generated ${queries.size} DB-based queries", TAG)
        return queries
    }

    /**
     * Order of the combined list is session-based, then step-based, then database replay. days
     * drives the first two sources, while the replay always covers DB_BACKFILL_MAX_DAYS.
     */
    suspend fun getBulkSoftSleeps(
        personId: String,
        jwtToken: String,
        days: Int = 14,
        useStepBasedQueries: Boolean = USE_STEP_BASED_QUERIES,
        useDBBackfillQueries: Boolean = USE_DB_BACKFILL_QUERIES
    ): BulkIngestionResult {
        logger.i(
            "Getting bulk SoftSleeps (useStepBasedQueries=$useStepBasedQueries, useDBBackfillQueries=$useDBBackfillQueries)",
            TAG
        )
        
        val historicalQueries = getHistoricalSleepSessions(days)
        logger.i("Found ${historicalQueries.size} session-based queries", TAG)
        
        val stepBasedQueries = if (useStepBasedQueries) getHistoricalStepBasedQueries(days) else emptyList()
        logger.i("Found ${stepBasedQueries.size} step-based queries", TAG)

        val dbBackfillQueries = if (useDBBackfillQueries) getRecentDBBasedQueries() else emptyList()
        logger.i("Found ${dbBackfillQueries.size} DB-based queries", TAG)

        val allQueries = historicalQueries + stepBasedQueries + dbBackfillQueries
        // Called even when every source came back empty; the same combined list is wrapped in the
        // returned result.
        softSleepAPI.sendBulkIngestion(allQueries, personId, jwtToken)

        return BulkIngestionResult(allQueries)
    }
}
