// Stand-in for React Native's ReactContext/ReactApplicationContext (react-android; its bridge
// cannot load on a JVM): a ContextWrapper over the Application that knows the current activity
// and hands device events to the stand-in host.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

open class ReactContext(base: Context) : ContextWrapper(base) {
    private var activity: WeakReference<Activity>? = null

    /** Set by ReactActivity while it is resumed. */
    var currentActivity: Activity?
        get() = activity?.get()
        set(value) { activity = value?.let { WeakReference(it) } }

    /** Where emitted device events go (event name, data); the host sets it. */
    @Volatile var eventSink: ((String, Any?) -> Unit)? = null

    private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            val sink = eventSink ?: throw IllegalStateException("No JS host to receive $eventName")
            sink(eventName, data)
        }
    }

    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
            return jsInterface.cast(deviceEventEmitter)!!
        }
        throw IllegalArgumentException("No JS module ${jsInterface.name}")
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
