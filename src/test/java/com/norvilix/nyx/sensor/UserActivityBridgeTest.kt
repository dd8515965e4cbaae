/*
 * Calls the RiseHealthKit bridge as JS does, through SensorTestBase.js, with arguments passed as a
 * JSON array string. It then checks the effects in three places: the user-activity rows in Room,
 * the services started and stopped as recorded by the shadow application, and WorkManager's unique
 * work. Answers read as a list whose first element is null, with the value second.
 */
package com.norvilix.nyx.sensor

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norvilix.nyx.RiseHealthKit.ForegroundTrackingService
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** RiseHealthKit's user-activity log, foreground-service flags and trial task, called as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class UserActivityBridgeTest : SensorTestBase() {

    private fun rhk(method: String, args: String = "[]") = js("RiseHealthKit", method, args)
    /**
     * A set of types is used because other rows may already be present; each check looks only for
     * the types it added.
     */
    private fun types() = db.userActivityDao().getAll().map { it.type }.toSet()

    @Test
    fun addGetCleanAndClearUserActivity() {
        rhk("addUsageActivity", """["app_opened"]""")
        waitFor("added row") { "app_opened" in types() }
        val row = db.userActivityDao().getAll().first { it.type == "app_opened" }
        val answer = rhk("getUserActivity").value as List<*>
        assertNull(answer[0])
        // The date comes back formatted by LongToDescriptionString, and the filter ignores entries
        // of any other type.
        assertEquals(listOf(mapOf("date" to LongToDescriptionString(row.date), "type" to "app_opened")),
            (answer[1] as List<*>).filter { (it as Map<*, *>)["type"] == "app_opened" })

        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        // One row three hours old and one an hour old; with the argument 2 below, only the older
        // one is removed.
        db.userActivityDao().insertAll(listOf(UserActivity(now - 3 * hour, "old"), UserActivity(now - hour, "recent")))
        rhk("cleanUserActivity", "[2]")
        waitFor("old row cleaned") { "old" !in types() }
        // Only the two rows named here are compared, so any other rows present do not affect the
        // check.
        assertEquals(setOf("app_opened", "recent"), types() intersect setOf("app_opened", "recent"))

        rhk("clearUserActivity")
        waitFor("all rows cleared") { db.userActivityDao().getRowCount() == 0 }
    }

    @Test
    fun foregroundServiceFlagsStartAndStopTheTrackingService() {
        val shadow = shadowOf(app)
        val service = ForegroundTrackingService::class.java.name
        // The flag is the second element of the answer.
        fun enabled() = (rhk("isForegroundServiceEnabled").value as List<*>)[1]
        // Reads the started service class names and clears the record, so each call sees only the
        // starts since the previous call.
        fun started() = shadow.allStartedServices.map { it.component?.className }.toSet().also { shadow.clearStartedServices() }
        // Drops any starts recorded before the test's first call.
        started()
        assertEquals(false, enabled())

        // Turning on the default with no choice from the user starts the service.
        rhk("setDefaultForegroundService", "[true]")
        assertEquals(setOf(service), started())
        assertEquals(listOf(null, true), rhk("isDefaultForegroundServiceEnabled").value)
        assertEquals(true, enabled())

        // The user's false stops the service, which the shadow records as a stopped service.
        rhk("setForegroundService", "[false]")
        assertEquals(service, shadow.nextStoppedService?.component?.className)
        assertEquals(false, enabled())

        // The user's own choice outranks the default.
        rhk("setDefaultForegroundService", "[true]")
        // No start is recorded, because the user's false is still in force.
        assertEquals(emptySet<String>(), started())
        assertEquals(false, enabled())

        rhk("setForegroundService", "[true]")
        assertEquals(setOf(service), started())
        assertEquals(true, enabled())
    }

    @Test
    fun qualifiedTrialTaskIsEnqueuedFourteenHoursAheadOnce() {
        val work = WorkManager.getInstance(app)
        rhk("startQualifiedTrialTask")
        val info = work.getWorkInfosForUniqueWork("QualifiedTrialWorker").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // The initial delay is 14 × 3_600_000 = 50_400_000 ms.
        assertEquals(Duration.ofHours(14).toMillis(), info.initialDelayMillis)

        // Calling again keeps the pending request, so the delay is not pushed back.
        rhk("startQualifiedTrialTask")
        // The same work id shows that the first request stayed in place.
        assertEquals(info.id, work.getWorkInfosForUniqueWork("QualifiedTrialWorker").get().single().id)
    }
}
