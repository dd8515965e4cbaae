/*
 * Checks that the application comes up under Robolectric wired as production expects: the static
 * instance points at it, WorkManager uses the Hilt worker factory, the React host answers for each
 * of the five bridge module names, and start-up has already enqueued the recurring sleep worker
 * under its tag.
 */
package com.norvilix.nyx

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun appStartsWithHiltAndRegistersTheFiveModules() {
    val app = ApplicationProvider.getApplicationContext<MainApplication>()
    assertSame(app, MainApplication.instance)
    assertTrue(app.workerFactory.javaClass.name.startsWith("androidx.hilt.work"))
    // It is the same instance, so workers that WorkManager builds get their dependencies from
    // Hilt.
    assertSame(app.workerFactory, app.workManagerConfiguration.workerFactory)

    val host = (app as ReactApplication).reactNativeHost
    val names = listOf("RiseHealthKit", "WakeAlarm", "RelaxationMediaNotification", "CustomTabsBridge", "LoggerBridge")
    names.forEach { assertEquals(it, host.module(it).getName()) }

    // onCreate keeps the recurring workers enqueued through RiseWorkerManager
    val work = WorkManager.getInstance(app).getWorkInfosByTag("com.norvilix.nyx.RiseHealthKit.worker.RiseSleepApiWorker").get()
    assertTrue(work.isNotEmpty())
  }
}
