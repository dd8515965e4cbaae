/*
 * Turns JS calls into intents for RelaxationAudioService, and turns the service's action callback
 * into device events. The return path is one static listener slot on the service. Each new bridge
 * instance overwrites that slot when it is constructed, and invalidate clears it only if this
 * instance still owns it. This way a newer bridge's listener survives when an older bridge is torn
 * down. Start and update share one path, which builds the intent from the options map and starts
 * the service in the foreground. Stop uses a plain startService and always resolves.
 */
package com.norvilix.nyx.bridge

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.norvilix.nyx.audio.RelaxationAudioService

/**
 * Bridge module that drives the media notification of the relaxation audio service.
 *
 * The JS layer calls [start]/[update] to start or change the notification, and
 * [stop] to end it. Notification actions reported by the service are forwarded
 * back to the JS layer as a `RelaxationMediaNotificationAction` device event.
 */
class RelaxationMediaNotificationBridge(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "RelaxationMediaNotification"

    /**
     * The lambda is kept in a field so invalidate can compare it by reference with the one the
     * service holds, because a lambda created again would never match.
     */
    private val actionListener: (String) -> Unit = { action ->
        try {
            val params = Arguments.createMap().apply { putString("action", action) }
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, params)
        } catch (error: Exception) {
            // Any failure while emitting is logged and the action is dropped, so the exception
            // never propagates out of the listener.
            Log.w(TAG, "Could not deliver media notification action $action to JS", error)
        }
    }

    init {
        RelaxationAudioService.actionListener = actionListener
    }

    override fun invalidate() {
        // Only clear the listener if it is still the one registered by this instance
        if (RelaxationAudioService.actionListener == actionListener) {
            RelaxationAudioService.actionListener = null
        }
        super.invalidate()
    }

    /** Starts (or replaces) the relaxation audio notification. */
    @ReactMethod
    fun start(options: ReadableMap, promise: Promise) {
        send("com.norvilix.nyx.audio.START", options, promise)
    }

    @ReactMethod
    fun update(options: ReadableMap, promise: Promise) {
        send("com.norvilix.nyx.audio.UPDATE", options, promise)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            val intent = Intent(reactContext, RelaxationAudioService::class.java)
                .setAction("com.norvilix.nyx.audio.STOP")
            reactContext.startService(intent)
        } catch (error: Exception) {
            Log.w(TAG, "Failed to stop the relaxation audio service", error)
        }
        // The promise resolves even when stopping throws, so JS never sees a stop error.
        promise.resolve(null)
    }

    private fun send(action: String, options: ReadableMap, promise: Promise) {
        try {
            // A missing isPlaying key is sent as true.
            val intent = Intent(reactContext, RelaxationAudioService::class.java)
                .setAction(action)
                .putExtra("title", options.getString("title"))
                .putExtra(
                    "isPlaying",
                    if (options.hasKey("isPlaying")) options.getBoolean("isPlaying") else true
                )

            // Optional keys become extras only when present, so the service sees no extra at all
            // rather than a default. JS numbers arrive as doubles and are truncated to Long
            // milliseconds, so 1500.7 becomes 1500.
            if (options.hasKey("artist")) intent.putExtra("artist", options.getString("artist"))
            if (options.hasKey("durationMs")) intent.putExtra("durationMs", options.getDouble("durationMs").toLong())
            if (options.hasKey("positionMs")) intent.putExtra("positionMs", options.getDouble("positionMs").toLong())

            ContextCompat.startForegroundService(reactContext, intent)
            promise.resolve(null)
        } catch (error: Exception) {
            Log.w(TAG, "Failed to start the relaxation audio notification for action $action", error)
            promise.reject(error)
        }
    }

    companion object {
        const val EVENT_NAME = "RelaxationMediaNotificationAction"
        private const val TAG = "RelaxationMediaNotification"
    }
}
