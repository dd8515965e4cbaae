package com.norvilix.nyx.sensor

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.facebook.react.JsAnswer
import com.facebook.react.ReactApplication
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.data.databases.AppDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The real app from the manifest, plus a second handle on its Room file for setting up and checking rows. */
abstract class SensorTestBase {
    val app: MainApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var db: AppDatabase

    @Before
    fun openDb() {
        // MainApplication.onCreate enqueued the app's workers; stop them so they don't write rows during a test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Robolectric runs the test on the main thread.
        db = Room.databaseBuilder(app, AppDatabase::class.java, "RiseHealthKit").allowMainThreadQueries().build()
    }

    @After
    fun closeDb() = db.close()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls a native module method as JS would and waits for its answer. */
    fun js(module: String, method: String, args: String = "[]"): JsAnswer =
        (app as ReactApplication).reactNativeHost.invoke(module, method, args).await { idle() }

    /** Runs the main looper until [done] holds; receivers and bridge methods write on other threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Lets writes already handed to IO threads land before checking that nothing else came. */
    fun settle() = repeat(30) { idle(); Thread.sleep(10) }
}
