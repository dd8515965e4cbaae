/*
 * Runs QualifiedTrialWorker through the app's configured worker factory and checks which Analytics
 * events it records. customer() replaces Purchases.sharedInstance.customerInfoSource with one
 * built from the given entitlements, and the source captured at construction is restored after
 * each test. An event is expected only for an active entitlement in a TRIAL period. Its properties
 * hold estimatedValue when both "Nyx:Country" and "Nyx:Age" are stored usably, and are null
 * otherwise.
 */
package com.norvilix.nyx.utilities

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.worker.QualifiedTrialWorker
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.Purchases
import com.segment.analytics.Analytics
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QualifiedTrialWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val prefs = app.getSharedPreferences("react-native", Context.MODE_PRIVATE)
    /**
     * Captured before any test replaces it, so restoreUnpaid can return to the default customer.
     */
    private val unpaid = Purchases.sharedInstance.customerInfoSource

    @After
    fun restoreUnpaid() {
        Purchases.sharedInstance.customerInfoSource = unpaid
    }

    private fun customer(vararg entitlements: EntitlementInfo) {
        Purchases.sharedInstance.customerInfoSource = {
            CustomerInfo(EntitlementInfos(entitlements.withIndex().associate { "e${it.index}" to it.value }))
        }
    }

    /** Runs the worker as WorkManager would (the app's HiltWorkerFactory); returns what it tracked. */
    private fun runWorker(): List<Analytics.Received> {
        // Analytics.received keeps growing across runs, so only what this run appended is
        // returned.
        val before = Analytics.received.size
        val worker = TestListenableWorkerBuilder<QualifiedTrialWorker>(app)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .build()
        // doWork runs directly inside runBlocking and must succeed whether or not it tracks
        // anything.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        return Analytics.received.drop(before)
    }

    @Test
    fun tracksNothingUnlessAnActiveTrial() {
        prefs.edit().putString("Nyx:Country", "US").putString("Nyx:Age", "30").commit()
        assertEquals(emptyList<Analytics.Received>(), runWorker())
        // Neither entitlement is an active trial: the active one is NORMAL and the TRIAL one is
        // inactive.
        customer(EntitlementInfo(isActive = true, periodType = PeriodType.NORMAL),
            EntitlementInfo(isActive = false, periodType = PeriodType.TRIAL))
        assertEquals(emptyList<Analytics.Received>(), runWorker())
    }

    @Test
    fun trialTracksTheEstimateWhenCountryAndAgeAreStored() {
        customer(EntitlementInfo(isActive = true, periodType = PeriodType.TRIAL))
        prefs.edit().putString("Nyx:Country", "US").putString("Nyx:Age", "30").commit()
        val tracked = runWorker().single()
        assertEquals("qualified_trial_24hr", tracked.event)
        // With country "US" and age "30", the single event carries an estimatedValue of 1.0.
        assertEquals(mapOf("estimatedValue" to 1.0), tracked.properties)
    }

    @Test
    fun trialTracksNullPropertiesWithoutAnEstimate() {
        customer(EntitlementInfo(isActive = true, periodType = PeriodType.TRIAL))
        prefs.edit().putString("Nyx:Country", "US").commit()
        // Country alone gives no estimate, so the event is still sent but with null properties.
        assertEquals(null, runWorker().single().properties)
        // A non-numeric age gives the same null properties as a missing age.
        prefs.edit().putString("Nyx:Age", "unknown").commit()
        assertEquals(null, runWorker().single().properties)
    }
}
