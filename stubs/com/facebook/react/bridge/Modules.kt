// Stand-in for React Native's native-module types (react-android; its bridge cannot load on a
// JVM): the @ReactMethod marker the stand-in host looks for, and the module base class that
// gives a module its ReactApplicationContext and the current activity.
package com.facebook.react.bridge

import android.app.Activity

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

/** Marker of the JS-side modules a ReactContext hands out through getJSModule. */
interface JavaScriptModule

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity

    override fun invalidate() {}
}
