package com.norvilix.nyx.utilities

import android.util.Log
import com.datadog.android.log.Logger
import javax.inject.Singleton

/**
 * The app's logger: native lines go to Logcat, and lines from JS go to the front-end logger
 * (Datadog) through LoggerBridge.
 */
@Singleton
class RiseLogger(val frontEndLogger: Logger?) {

    fun d(message: String, throwable: Throwable? = null, tag: String? = null) {
        Log.d(tag ?: DEFAULT_TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null, tag: String? = null) {
        Log.e(tag ?: DEFAULT_TAG, message, throwable)
    }

    fun i(message: String, tag: String? = null) {
        Log.i(tag ?: DEFAULT_TAG, message)
    }

    fun info(message: String, metadata: Map<String, Any?>? = null) {
        Log.i(DEFAULT_TAG, if (metadata == null) message else "$message $metadata")
    }

    companion object {
        private const val DEFAULT_TAG = "RiseLogger"
    }
}
