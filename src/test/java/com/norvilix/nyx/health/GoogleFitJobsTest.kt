/*
 * Drives the RiseHealthKit bridge's Fit methods from JS against an in-memory FitnessStore, after
 * storing a signed-in account with the activity and sleep read scopes. Authorization reports
 * not_determined until those scopes are held, and authorizing without them opens the consent
 * activity. Step queries return per-minute sums for a 15:00-to-15:00 window, and a repeat within
 * 10 s gets no answer. Sleep queries return the sessions of an eight-day window with named stages,
 * and every test starts and ends signed out with an empty store.
 */
package com.norvilix.nyx.health

import android.accounts.Account
import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.JsAnswer
import com.facebook.react.ReactApplication
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.FitnessStore
import com.norvilix.nyx.MainActivity
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleFitJobsTest {
    private val app: MainApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Answers arrive as a two-element list, null first and the result second; a call that never
     * settles makes await fail with an AssertionError after timeoutMs.
     */
    private fun js(method: String, args: String = "[]", timeoutMs: Long = 10_000): JsAnswer =
        (app as ReactApplication).reactNativeHost.invoke("RiseHealthKit", method, args)
            .await(timeoutMs) { shadowOf(Looper.getMainLooper()).idle() }

    /** Local epoch ms on a June 2024 day (no DST change in the query windows). */
    private fun at(day: Int, hour: Int, minute: Int, second: Int = 0) =
        ZonedDateTime.of(2024, 6, day, hour, minute, second, 0, ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Stores the account as Google's consent screen (SignInHubActivity) does on success. */
    private fun signInWithFitScopes() {
        val account = GoogleSignInAccount.fromAccountAndScopes(
            Account("sleeper@example.com", "com.google"),
            Scope("https://www.googleapis.com/auth/fitness.activity.read"),
            Scope("https://www.googleapis.com/auth/fitness.sleep.read")
        )
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
    }

    /** The sign-in store and the Fit store are process-wide: leave them empty for other tests too. */
    @Before
    @After
    fun signedOutWithEmptyFitStore() {
        zbn.zba(app).zbb()
        FitnessStore.clear()
    }

    @Test
    fun authorizationStatusFollowsTheAccountsFitScopes() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf(null, "not_determined"), js("getAuthorizationStatusForSteps").value)
        signInWithFitScopes()
        assertEquals(listOf(null, "authorized"), js("getAuthorizationStatusForSteps").value)
        assertEquals(listOf(null, "authorized"), js("getAuthorizationStatusForSleep").value)
    }

    @Test
    fun authorizeOpensTheConsentScreenUntilTheScopesAreGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(null, "not_determined"), js("authorizeSteps").value)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Without the scopes, authorizeSteps answers not_determined at once and starts the consent
        // screen for result with request code 1.
        assertEquals(1, consent.requestCode)

        signInWithFitScopes()
        // The account is stored before the result comes back, as the consent screen would do on
        // success.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(null, "authorized"), js("authorizeSleep").value)
        assertEquals(listOf(null, "authorized"), js("authorizeAllHealthTypes", "[true]").value)
        // Once the scopes are held, neither authorize call opens the consent screen again.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun queryForStepsGivesMinuteBucketsOfThe15To15WindowAndDropsACallWithin10s() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        signInWithFitScopes()
        // The query is at day 12, 12:00, so the window runs from 15:00 on day 11 to 15:00 on day
        // 12. The 14:59:30 insert is left out, the 22:10:05 and 22:10:40 inserts share the 22:10
        // bucket (50 + 30 = 80), 8:00 gives 100, and the 15:00 insert on day 12 falls outside.
        FitnessStore.insertSteps(at(11, 14, 59, 30), at(11, 14, 59, 50), 40)
        FitnessStore.insertSteps(at(11, 22, 10, 5), at(11, 22, 10, 20), 50)
        FitnessStore.insertSteps(at(11, 22, 10, 40), at(11, 22, 10, 55), 30)
        FitnessStore.insertSteps(at(12, 8, 0), at(12, 8, 0, 30), 100)
        FitnessStore.insertSteps(at(12, 15, 0), at(12, 15, 0, 30), 70)

        val answer = js("queryForSteps", "[${at(12, 12, 0)}]")
        fun entry(start: Long, steps: Double) = mapOf(
            "startDate" to LongToDescriptionString(start),
            "endDate" to LongToDescriptionString(start + 60_000),
            "steps" to steps
        )
        // Only minutes with steps appear, and each entry spans 60 000 ms.
        assertEquals(listOf(null, listOf(entry(at(11, 22, 10), 80.0), entry(at(12, 8, 0), 100.0))), answer.value)

        // The same query again within 10 s is dropped and never answers, so the one-second wait
        // fails.
        assertThrows(AssertionError::class.java) { js("queryForSteps", "[${at(12, 12, 0)}]", timeoutMs = 1_000) }
    }

    @Test
    fun queryForSleepGivesTheSessionsOfTheEightDayWindowWithTheirStages() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        signInWithFitScopes()
        // Only the day 8–9 session is expected: this one ends on day 4 at 7:00, and the nap on day
        // 12 starts after the 9:00 query.
        FitnessStore.insertSleepSession("com.sleep.app", at(3, 23, 0), at(4, 7, 0), listOf(Triple(at(3, 23, 0), at(4, 7, 0), 2)))
        FitnessStore.insertSleepSession(
            "com.sleep.app", at(8, 23, 0), at(9, 6, 30), listOf(
                Triple(at(8, 23, 0), at(9, 1, 0), 4),
                Triple(at(9, 1, 0), at(9, 3, 0), 5),
                Triple(at(9, 3, 0), at(9, 6, 30), 6)
            )
        )
        FitnessStore.insertSleepSession("com.nap.app", at(12, 15, 30), at(12, 16, 0), listOf())

        val answer = js("queryForSleep", "[${at(12, 9, 0)}]")
        fun stage(start: Long, end: Long, name: String) =
            mapOf("startDate" to LongToDescriptionString(start), "endDate" to LongToDescriptionString(end), "stage" to name)
        // Stage codes 4, 5 and 6 come back named Light, Deep and REM sleep, and source is the
        // package the session was written under.
        val expected = mapOf(
            "startDate" to LongToDescriptionString(at(8, 23, 0)),
            "endDate" to LongToDescriptionString(at(9, 6, 30)),
            "source" to "com.sleep.app",
            "stages" to listOf(
                stage(at(8, 23, 0), at(9, 1, 0), "Light sleep"),
                stage(at(9, 1, 0), at(9, 3, 0), "Deep sleep"),
                stage(at(9, 3, 0), at(9, 6, 30), "REM sleep")
            )
        )
        assertEquals(listOf(null, listOf(expected)), answer.value)
    }
}
