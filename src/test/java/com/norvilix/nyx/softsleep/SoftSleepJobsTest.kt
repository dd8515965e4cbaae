/*
 * Exercises the soft-sleep bridge methods and workers end to end under Robolectric. Each test
 * seeds Fit steps or sleep sessions in FitnessStore and screen events in a Room database, then
 * either calls a RiseHealthKit method through the React Native host or runs a worker. It then
 * checks the callback value and the requests that BackendStandIn recorded. setUp cancels
 * boot-scheduled work, clears the "RiseHealthKit" prefs, sets the zone so local time reads 12:xx,
 * and stores a person id and token in the "react-native" prefs; tearDown undoes the server,
 * database and zone. Answers and uploads arrive asynchronously, so the helpers pump the main
 * looper while polling.
 */
package com.norvilix.nyx.softsleep

import android.accounts.Account
import android.os.Looper
import android.os.SystemClock
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import backend.standin.BackendStandIn
import com.facebook.react.JsCall
import com.facebook.react.ReactApplication
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.FitnessStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvilix.nyx.MainActivity
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.LongToDateTimeString
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.utcOffset
import com.norvilix.nyx.RiseHealthKit.data.databases.AppDatabase
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.worker.RiseSoftSleepWorker
import com.norvilix.nyx.RiseHealthKit.worker.SoftSleepBulkWorker
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SoftSleepJobsTest {
    private val app: MainApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * The bridge reads the person id and the token from this file; the bulk test removes
     * "Nyx:JWTToken" here to block uploads.
     */
    private val prefs get() = app.getSharedPreferences("react-native", 0)
    /**
     * Captured when the test instance is built, before localClockAt changes the default, so
     * tearDown can put the original zone back.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var backend: BackendStandIn
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        // The boot-scheduled workers would race the calls below (and share their debounce keys).
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Empties that prefs file so one test's stored state cannot reach the next; the worker
        // test clears it again between its two runs for the same reason.
        app.getSharedPreferences("RiseHealthKit", 0).edit().clear().commit()
        // Must come before any at() call, since at() reads today's date and the default zone.
        localClockAt(12)
        FitnessStore.clear()
        backend = BackendStandIn.start()
        // allowMainThreadQueries lets the DAO inserts in the tests run directly on the test
        // thread.
        db = Room.databaseBuilder(app, AppDatabase::class.java, "RiseHealthKit").allowMainThreadQueries().build()
        // "tok" is the value the first test expects back as the Bearer header of the upload.
        prefs.edit().putString("Nyx:PersonId", "42").putString("Nyx:JWTToken", "tok").commit()
    }

    @After
    fun tearDown() {
        backend.stop()
        db.close()
        TimeZone.setDefault(zone)
    }

    /** Picks the default zone so that the local clock now reads [hour]:xx (the jobs refuse 20:00-03:00). */
    private fun localClockAt(hour: Int) {
        val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
        // (hour - utcHour + 36) % 24 - 12 yields an offset from -12 to +11 hours, and the +36
        // keeps the dividend positive. Example: hour 12 at 15 UTC gives 33 % 24 - 12 = -3, so
        // UTC-3 reads 12:xx. Hour 22 at 03 UTC gives 55 % 24 - 12 = -5, which reads 22:xx on the
        // previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utcHour + 36) % 24 - 12)))
    }

    /**
     * Epoch millis for hour:minute on today plus day in the current default zone, so at(-1, 22,
     * 55) is 22:55 yesterday local time.
     */
    private fun at(day: Long, hour: Int, minute: Int) =
        ZonedDateTime.of(LocalDate.now().plusDays(day), LocalTime.of(hour, minute), ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Runs the tasks queued on the main looper, where the bridge delivers its answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun call(method: String, args: String): JsCall =
        (app as ReactApplication).reactNativeHost.invoke("RiseHealthKit", method, args)

    /**
     * Returns the callback's argument list, pumping the looper until the call answers.
     */
    private fun js(method: String, args: String) = call(method, args).await { idle() }.value

    private fun waitFor(done: () -> Boolean) {
        // Polls up to 1000 times, 10 ms apart (about 10 s plus idle time), then fails the test.
        repeat(1000) { idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Pumps for roughly half a second with no condition, so a stray late upload would show up
     * before a "nothing more was sent" assertion.
     */
    private fun settle() = repeat(50) { idle(); Thread.sleep(10) }

    private fun JsonObject.first(list: String, field: String) = getAsJsonArray(list)[0].asJsonObject[field].asString

    /** MainActivity gives GoogleFitService its context; the account is stored as the consent screen stores it. */
    private fun fitUserSignedIn() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        signIn()
    }

    /**
     * Stores an account with the activity-read and sleep-read scopes through zbn.zba(app).zbc; the
     * worker test calls it again after zbb.
     */
    private fun signIn() = zbn.zba(app).zbc(
        GoogleSignInOptions.DEFAULT_SIGN_IN,
        GoogleSignInAccount.fromAccountAndScopes(
            Account("sleeper@example.com", "com.google"),
            Scope("https://www.googleapis.com/auth/fitness.activity.read"),
            Scope("https://www.googleapis.com/auth/fitness.sleep.read")
        )
    )

    /** Steps in Fit, screen events in Room: asleep from 22:55 to 06:55. */
    private fun recordNight() {
        fitUserSignedIn()
        // Each step sample lasts 30 s, and every sample lies outside the 22:55–06:55 span that the
        // screen events below mark as asleep.
        for ((time, steps) in listOf(at(-1, 21, 30) to 40, at(-1, 22, 40) to 12, at(0, 7, 20) to 55, at(0, 8, 0) to 80)) {
            FitnessStore.insertSteps(time, time + 30_000, steps)
        }
        db.userActivityDao().insertAll(listOf(
            UserActivity(at(-1, 22, 50), "isScreenOn_true"), UserActivity(at(-1, 22, 55), "isScreenOn_false"),
            UserActivity(at(0, 6, 55), "isScreenOn_true"), UserActivity(at(0, 7, 5), "isScreenOn_false")
        ))
    }

    /**
     * Duration 480.0 is the 8 hours from 22:55 to 06:55 in minutes. It is written as a Double,
     * like 11.0 below, to match the answer's numbers.
     */
    private val night get() = mapOf(
        "startDate" to LongToDescriptionString(at(-1, 22, 55)), "endDate" to LongToDescriptionString(at(0, 6, 55)),
        "duration" to 480.0, "version" to "0.0.2"
    )

    /**
     * Seconds, not millis, are passed as the second argument of getSoftSleepWithDate.
     */
    private val nowSeconds get() = System.currentTimeMillis() / 1000

    @Test
    fun softSleepWithDateAnswersTheNightAndUploadsTheQueryWithTheToken() {
        recordNight()
        // The night is the second element of the answer; the first and third are null.
        assertEquals(listOf(null, night, null), js("getSoftSleepWithDate", "[false, $nowSeconds, true]"))

        // The upload follows the answer, so the test waits for it before checking it.
        waitFor { backend.requests.isNotEmpty() }
        val ingest = backend.requests.single()
        assertEquals("/ingest" to "Bearer tok", ingest.path to ingest.headers["Authorization"])
        val body = JsonParser.parseString(ingest.body).asJsonObject
        // sleepDate is today's local date, and the first legacySoftsleep start is the 22:55
        // screen-off time formatted by LongToDateTimeString.
        assertEquals(listOf("42", LocalDate.now().toString(), LongToDateTimeString(at(-1, 22, 55))),
            listOf(body["personId"].asString, body["sleepDate"].asString, body.first("legacySoftsleep", "startDate")))

        // Within 10 s the same request is debounced.
        assertEquals(listOf(null, null, null), js("getSoftSleepWithDate", "[false, $nowSeconds, true]"))
        // Gives any upload from the repeated call time to land, so a count of exactly 1 proves it
        // was suppressed.
        settle()
        assertEquals(1, backend.requests.size)
    }

    @Test
    fun softSleepWithDateBetween8pmAnd3amAnswersNothing() {
        // Set before recordNight so that the recorded times follow the shifted zone; 22:xx falls
        // in the refused window.
        localClockAt(22)
        recordNight()
        assertEquals(listOf(null, null, null), js("getSoftSleepWithDate", "[false, $nowSeconds, true]"))
        settle()
        assertEquals(emptyList<Any>(), backend.requests)
    }

    @Test
    fun getSoftSleepAnswersOnceWithTodaysSoftSleep() {
        recordNight()
        assertEquals(listOf(null, night, null), js("getSoftSleep", "[false, false]"))
    }

    @Test
    fun bulkMethodsSendTheSessionsThenTheirQueriesInChunksOf20() {
        fitUserSignedIn()
        // 21 half-hour sleeps, at 02:00 and 14:00, back from today 02:00: 11 days.
        for (i in 0L..20L) {
            // i runs from 0 to 20, stepping back 12 hours each time from today 02:00, so the last
            // session starts 10 days ago. Today through 10 days ago is 11 days, hence daysFound
            // 11.0. Each session lasts 1_800_000 ms, which is 30 minutes.
            val start = at(0, 2, 0) - i * 12 * 3_600_000
            FitnessStore.insertSleepSession("com.sleep.app", start, start + 1_800_000, listOf())
        }
        // A screen event makes yesterday's DB-backfill query.
        db.userActivityDao().insertAll(listOf(UserActivity(at(-2, 20, 0), "isScreenOn_true")))

        fun bulk(method: String, args: String, chunks: List<Int>): Any? {
            val before = backend.requests.size
            // The helper removes this key and then treats its reappearance as the end of the
            // upload sequence.
            prefs.edit().remove("Nyx:BulkUpload").commit()
            val answer = js(method, args)
            waitFor { prefs.contains("Nyx:BulkUpload") }
            val sent = backend.requests.drop(before)
            // Exactly one sleeps request must come first, followed by one query request per
            // expected chunk.
            assertEquals(listOf("/api/bulk-ingest-sleeps") + chunks.map { "/api/bulk-ingest-queries" }, sent.map { it.path })
            val bodies = sent.map { JsonParser.parseString(it.body).asJsonObject }
            assertEquals("Bearer tok", sent[0].headers["Authorization"])
            assertEquals(chunks, bodies.drop(1).map { it.getAsJsonArray("bulkQueries").size() })
            return answer
        }

        val found = mapOf("daysFound" to 11.0, "uniqueSleepActivitySources" to listOf("com.sleep.app"))
        // 21 queries split into chunks of 20 and 1. sendBulkIngestionPayload is expected to send
        // 22 queries (20 + 2), and getHistoricalSoftSleeps with 4 days is expected to send 7
        // queries.
        assertEquals(listOf(null, found, false), bulk("getBulkSoftSleeps", "[true]", listOf(20, 1)))
        assertEquals(listOf(null, found), bulk("queryAndPrepareBulkIngestionPayload", "[]", listOf(20, 1)))
        assertEquals(listOf(null, found, false), bulk("sendBulkIngestionPayload", "[false, true]", listOf(20, 2)))
        // The map plus operator replaces the daysFound entry, so only the day count differs for
        // the 4-day call.
        assertEquals(listOf(null, found + ("daysFound" to 4.0), false), bulk("getHistoricalSoftSleeps", "[4]", listOf(7)))

        val before = backend.requests.size
        prefs.edit().remove("Nyx:JWTToken").commit()
        // Without the token the call must not answer within 1 s; the timed-out await throws the
        // AssertionError.
        assertThrows(AssertionError::class.java) { call("queryAndPrepareBulkIngestionPayload", "[]").await(1_000) { idle() } }
        settle()
        // Confirms that the token-less call sent no request at all.
        assertEquals(before, backend.requests.size)
    }

    @Test
    @Config(instrumentedPackages = ["com.norvilix.nyx.RiseHealthKit"])
    fun utcOffsetCountsDaylightSavingOnlyWhileItIsInForce() {
        val newYork = TimeZone.getTimeZone("America/New_York")
        val nextYear = LocalDate.now().year + 1
        val offsets = listOf(1, 7).map { month ->
            SystemClock.setCurrentTimeMillis(ZonedDateTime.of(nextYear, month, 15, 12, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli())
            newYork.utcOffset()
        }
        // 15 January falls in standard time, giving -5 × 3600 = -18000 s; 15 July falls in
        // daylight time, giving -4 × 3600 = -14400 s.
        assertEquals(listOf(-5 * 3600, -4 * 3600), offsets)
    }

    private inline fun <reified W : ListenableWorker> runWorker(data: Data = Data.EMPTY): ListenableWorker.Result {
        // Uses the app's workerFactory so the worker gets the same construction as in the app.
        val worker = TestListenableWorkerBuilder.from(app, W::class.java).setWorkerFactory(app.workerFactory).setInputData(data).build()
        val result = worker.startWork()
        // startWork returns a future; the looper is pumped until it completes.
        waitFor { result.isDone }
        return result.get()
    }

    @Test
    fun bulkWorkerStoresDaysPlusOneQueriesAsJson() {
        // PARAM_DAYS 2 produces days + 1 = 3 entries, today back to two days ago, stored as a JSON
        // array under "Nyx:BulkSleep".
        assertEquals(ListenableWorker.Result.success(), runWorker<SoftSleepBulkWorker>(workDataOf(SoftSleepBulkWorker.PARAM_DAYS to 2)))
        val stored = JsonParser.parseString(prefs.getString("Nyx:BulkSleep", null)).asJsonArray
        val today = LocalDate.now()
        assertEquals(listOf(today, today.minusDays(1), today.minusDays(2)).map { it.toString() },
            stored.map { it.asJsonObject["sleepDate"].asString })
    }

    @Test
    fun softSleepWorkerUploadsABackgroundQueryOnlyWithFitPermission() {
        recordNight()
        // With zbb called, the run below must send nothing.
        zbn.zba(app).zbb()
        runWorker<RiseSoftSleepWorker>()
        settle()
        assertEquals(emptyList<Any>(), backend.requests)

        app.getSharedPreferences("RiseHealthKit", 0).edit().clear().commit()
        // A distinctive token makes it possible to search the upload body and the logs for it.
        prefs.edit().putString("Nyx:JWTToken", "secret-jwt").commit()
        signIn()
        runWorker<RiseSoftSleepWorker>()
        waitFor { backend.requests.isNotEmpty() }
        val body = JsonParser.parseString(backend.requests.single().body).asJsonObject
        // The background query carries the token, isBackground true and 4 activities.
        assertEquals(listOf(true, "secret-jwt", 4), listOf(body["isBackground"].asBoolean, body["jwtToken"].asString, body.getAsJsonArray("activities").size()))
        // The worker logs the query it found, but never the token.
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Found SoftSleepQuery") })
        assertEquals(listOf<String>(), ShadowLog.getLogs().map { it.msg }.filter { "secret-jwt" in it })
    }
}
