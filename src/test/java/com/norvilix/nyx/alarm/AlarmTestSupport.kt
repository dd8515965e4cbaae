package com.norvilix.nyx.alarm

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.JsAnswer
import com.facebook.react.ReactApplication
import com.norvilix.nyx.MainApplication
import org.robolectric.Shadows.shadowOf

internal val app: MainApplication get() = ApplicationProvider.getApplicationContext()

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Calls a native module method as JS would and waits for its answer. */
internal fun js(module: String, method: String, args: String = "[]"): JsAnswer =
    (app as ReactApplication).reactNativeHost.invoke(module, method, args).await { idle() }

/** Waits (running the main looper) until [done] holds; for work the code hands to IO threads. */
internal fun waitFor(what: String, done: () -> Boolean) {
    // Counted, not timed: Robolectric's clock stands still while the test sleeps.
    repeat(1000) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}
