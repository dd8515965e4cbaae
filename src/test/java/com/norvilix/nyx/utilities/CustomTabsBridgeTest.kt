/*
 * Calls CustomTabsBridge openUrl through the React Native host and checks the intent that
 * Robolectric records as started. The intent is ACTION_VIEW for the URL. It carries no
 * FLAG_ACTIVITY_NEW_TASK while a MainActivity is running, and carries it when none is. When the
 * shadow refuses intents that no activity resolves, the promise is rejected with code
 * CUSTOM_TABS_NOT_AVAILABLE.
 */
package com.norvilix.nyx.utilities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.JsAnswer
import com.facebook.react.ReactApplication
import com.norvilix.nyx.MainActivity
import com.norvilix.nyx.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomTabsBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val host = (app as ReactApplication).reactNativeHost
    private val url = "https://example.com/help"

    /**
     * The answer is posted to the main looper, so await pumps it until the promise settles.
     */
    private fun openUrl(): JsAnswer =
        host.invoke("CustomTabsBridge", "openUrl", """["$url"]""").await { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun opensFromTheCurrentActivity() {
        // Setting up a MainActivity gives the bridge a current activity to start from.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(JsAnswer("resolve", true), openUrl())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(url), started.data)
        assertFalse(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun opensInANewTaskWithoutAnActivity() {
        assertEquals(JsAnswer("resolve", true), openUrl())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse(url), started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun rejectsWhenNothingCanOpenTheUrl() {
        // With checking on, starting an intent that no registered activity handles fails, and no
        // handler for the URL is registered here.
        shadowOf(app).checkActivities(true)
        val answer = openUrl()
        assertEquals("reject", answer.kind)
        assertEquals("CUSTOM_TABS_NOT_AVAILABLE", (answer.value as Map<*, *>)["code"])
    }
}
