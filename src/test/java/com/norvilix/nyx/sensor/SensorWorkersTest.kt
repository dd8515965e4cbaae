/*
 * Runs each of the app's WorkManager workers once, built through the app's own HiltWorkerFactory,
 * and checks the result each one returns. For the screen-state and cleanup workers it also checks
 * their effect on the Room tables. run() starts a worker on a background thread and idles the main
 * looper until the worker's future completes. SensorTestBase has already cancelled the work the
 * app enqueued, so rows in these tests come only from the worker under test and from the test
 * itself.
 */
package com.norvilix.nyx.sensor

import android.os.PowerManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.google.common.util.concurrent.ListenableFuture
import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.isRestrictedSleepCreationTime
import com.norvilix.nyx.RiseHealthKit.worker.ActivityTransitionWorker
import com.norvilix.nyx.RiseHealthKit.worker.RiseSleepApiWorker
import com.norvilix.nyx.RiseHealthKit.worker.RiseSoftSleepWorker
import com.norvilix.nyx.RiseHealthKit.worker.RiseUserActivityCleanupWorker
import com.norvilix.nyx.RiseHealthKit.worker.SoftSleepBulkWorker
import com.norvilix.nyx.RiseHealthKit.worker.UserActivityWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SensorWorkersTest : SensorTestBase() {

    /** Built as WorkManager builds it: through the app's HiltWorkerFactory (a worker it cannot build fails here). */
    private inline fun <reified W : ListenableWorker> worker(data: Data = Data.EMPTY): W =
        TestListenableWorkerBuilder.from(app, W::class.java).setWorkerFactory(app.workerFactory).setInputData(data).build()

    /**
     * The background thread stores the future, and waitFor polls it while the main looper keeps
     * turning.
     */
    private fun run(worker: ListenableWorker): ListenableWorker.Result {
        // A plain Worker runs doWork on the thread that starts it, and Room refuses the main thread.
        var result: ListenableFuture<ListenableWorker.Result>? = null
        thread { result = worker.startWork() }
        waitFor("${worker.javaClass.simpleName} to finish") { result?.isDone == true }
        // result cannot be null here, because waitFor returns only after the future is set and
        // done.
        return result!!.get()
    }

    @Test
    fun eachOneShotWorkerIsBuiltByHiltAndSucceeds() {
        // SoftSleepBulkWorker is given 0 for PARAM_DAYS as its input.
        for (w in listOf(worker<RiseSleepApiWorker>(), worker<ActivityTransitionWorker>(), worker<RiseSoftSleepWorker>(),
            worker<RiseUserActivityCleanupWorker>(), worker<SoftSleepBulkWorker>(workDataOf(SoftSleepBulkWorker.PARAM_DAYS to 0)))) {
            // The worker's class name is the failure message, so a failing run names the worker.
            assertEquals(w.javaClass.simpleName, ListenableWorker.Result.success(), run(w))
        }
        // Outside 20:00-03:00 the bulk worker leaves today's query for JS.
        val stored = app.getSharedPreferences("react-native", 0).getString(SoftSleepBulkWorker.SHARED_PREFS_KEY, null)
        // This passes when the clock is in the restricted window or the stored preference string
        // begins with "[{".
        assertTrue(stored.toString(), isRestrictedSleepCreationTime() || stored!!.startsWith("[{"))
    }

    @Test
    fun userActivityWorkerRecordsScreenStateUntilStopped() {
        // With the screen set as not interactive, the row the worker writes has the type
        // isScreenOn_false.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        // startWork runs here without waiting for completion, because this worker keeps running
        // until it is stopped.
        val running = worker<UserActivityWorker>().startWork()
        waitFor("screen row") { db.userActivityDao().getAll().any { it.type == "isScreenOn_false" } }
        // Cancelling the future stops the worker; the assertion confirms the cancel was accepted.
        running.cancel(true)
        assertTrue(running.isCancelled)
    }

    @Test
    fun cleanupWorkerDeletesRowsOlderThanFiveDaysFromAllStores() {
        // One day in milliseconds.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Each of the five stores gets one row six days old and one row four days old.
        for (t in listOf(now - 6 * day, now - 4 * day)) {
            db.activityTransitionDao().insertAll(listOf(ActivityTransition(t, "STILL", "ENTER")))
            db.batteryStatusDao().insertAll(listOf(BatteryStatus(t, "full", 100f)))
            db.userActivityDao().insertAll(listOf(UserActivity(t, "app")))
            db.sleepClassificationDao().insertAll(listOf(SleepClassification(t, 1, 1, 1)))
            db.sleepSegmentDao().insertAll(listOf(SleepSegment(t, t + 1, 0)))
        }
        assertEquals(ListenableWorker.Result.success(), run(worker<RiseUserActivityCleanupWorker>()))

        // The range 0..end holds both seeded rows but leaves out anything written during the test,
        // near the current time.
        val end = now - day
        // Each of the five lists must hold only the four-day-old time, which shows the six-day-old
        // row was deleted from every store.
        assertEquals(List(5) { listOf(now - 4 * day) }, listOf(
            db.activityTransitionDao().getInRange(0, end).map { it.timestamp },
            db.batteryStatusDao().getInRange(0, end).map { it.timestamp },
            db.userActivityDao().getInRange(0, end).map { it.date },
            db.sleepClassificationDao().getInRange(0, end).map { it.timestamp },
            db.sleepSegmentDao().getInRange(0, end).map { it.startTimestamp }))
    }
}
