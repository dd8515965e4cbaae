/*
 * Tests logging and small utility methods reached through the React Native host. The first test
 * reads the front-end logger from the LoggerBridge Hilt entry point. It checks that each line is
 * prefixed with the person id stored by setShared, or "unknown" before one is stored, and logged
 * at a mapped Android priority. The second test covers RiseHealthKit log, isTestFlight,
 * getWatchDetails and openApplication. The third test checks that the shared setters write the
 * "react-native" prefs and that a later null leaves each entry as it was.
 */
package com.norvilix.nyx.utilities

import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.JsAnswer
import com.facebook.react.ReactApplication
import com.norvilix.nyx.MainActivity
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.bridge.LoggerBridge
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val host = (app as ReactApplication).reactNativeHost

    private fun call(module: String, method: String, args: String): JsAnswer =
        host.invoke(module, method, args).await { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun loggerBridgeSendsPersonTaggedLinesAtTheMappedLevel() {
        // The !! fails the test at once if the entry point exposes no front-end logger.
        val frontEnd = EntryPointAccessors.fromApplication(app, LoggerBridge.LoggerBridgeEntryPoint::class.java)
            .logger.frontEndLogger!!
        call("LoggerBridge", "log", """["before login","info"]""")
        // After this call, the lines below must carry this person id in their prefix.
        call("RiseHealthKit", "setShared", """["Nyx:PersonId","p-42"]""")
        // notice maps to VERBOSE and critical to ASSERT, and the unrecognised "loud" falls back to
        // INFO.
        val levels = listOf("debug" to Log.DEBUG, "info" to Log.INFO, "notice" to Log.VERBOSE, "warn" to Log.WARN,
            "error" to Log.ERROR, "critical" to Log.ASSERT, "loud" to Log.INFO)
        levels.forEach { (level, _) -> call("LoggerBridge", "log", """["line $level","$level"]""") }

        // Takes the 8 most recent entries: the pre-login line plus one line for each of the 7
        // levels.
        val got = frontEnd.entries.takeLast(levels.size + 1).map { it.priority to it.message }
        assertEquals(Log.INFO to "[person=unknown] before login", got.first())
        assertEquals(levels.map { (level, priority) -> priority to "[person=p-42] line $level" }, got.drop(1))
    }

    @Test
    fun riseHealthKitLogTestFlightAndWatch() {
        // Clearing first means the search below only sees logs written from here on.
        ShadowLog.clear()
        call("RiseHealthKit", "log", """["from js"]""")
        assertTrue(ShadowLog.getLogsForTag("RiseHealthKit").any { it.type == Log.INFO && it.msg == "from js" })

        // The callback answers with no error and false.
        assertEquals(JsAnswer("callback", listOf(null, false)), call("RiseHealthKit", "isTestFlight", "[]"))

        val watch = call("RiseHealthKit", "getWatchDetails", "[]")
        assertEquals("reject", watch.kind)
        assertEquals("No watchkit on Android", (watch.value as Map<*, *>)["message"])

        // An app with a launcher activity opens and the promise resolves; one without is rejected.
        assertEquals(JsAnswer("resolve", true), call("RiseHealthKit", "openApplication", """["${app.packageName}"]"""))
        // The app's own package opens at its launcher activity, MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("reject", call("RiseHealthKit", "openApplication", """["no.such.app"]""").kind)
    }

    @Test
    fun sharedSettersWriteTheReactNativeFileAndNullLeavesTheEntry() {
        call("RiseHealthKit", "setShared", """["Nyx:Country","NZ"]""")
        call("RiseHealthKit", "setSharedLong", """["Nyx:BulkUpload",1700000000]""")
        call("RiseHealthKit", "setSharedBool", """["Nyx:Flag",true]""")
        // These nulls come after the values are set, and the assertions below expect every value
        // to survive them.
        call("RiseHealthKit", "setShared", """["Nyx:Country",null]""")
        call("RiseHealthKit", "setSharedLong", """["Nyx:BulkUpload",null]""")
        call("RiseHealthKit", "setSharedBool", """["Nyx:Flag",null]""")

        val prefs = app.getSharedPreferences("react-native", Context.MODE_PRIVATE)
        assertEquals("NZ", prefs.getString("Nyx:Country", null))
        assertEquals(1700000000L, prefs.getLong("Nyx:BulkUpload", 0))
        assertEquals(true, prefs.getBoolean("Nyx:Flag", false))
    }
}
