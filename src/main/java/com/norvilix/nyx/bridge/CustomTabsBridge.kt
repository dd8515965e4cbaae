/*
 * Opens a URL passed from JavaScript in a Custom Tab that shows the page title, then settles the
 * JS promise: it resolves with true once the launch call returns, or rejects with a code that
 * separates a missing handler from any other error.
 */
package com.norvilix.nyx.bridge

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CustomTabsBridge(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CustomTabsBridge"

    @ReactMethod
    fun openUrl(url: String, promise: Promise) {
        try {
            val uri = Uri.parse(url)
            // currentActivity is null when no activity is attached, and that case takes the
            // application-context branch below.
            val activity = currentActivity
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()

            if (activity != null) {
                customTabsIntent.launchUrl(activity, uri)
            } else {
                // Launching from a non-activity context requires a new task
                customTabsIntent.intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                customTabsIntent.launchUrl(reactApplicationContext, uri)
            }
            // This resolves only after launchUrl returns without throwing, and it does not wait
            // for the page to load.
            promise.resolve(true)
        } catch (error: ActivityNotFoundException) {
            promise.reject("CUSTOM_TABS_NOT_AVAILABLE", error.message, error)
        } catch (error: Exception) {
            promise.reject("CUSTOM_TABS_OPEN_ERROR", error.message, error)
        }
    }
}
