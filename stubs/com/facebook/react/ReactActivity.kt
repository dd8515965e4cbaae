// Stand-in for React Native's ReactActivity (react-android), as an androidx ComponentActivity. No
// JS runs here; it only tells the ReactApplicationContext which activity is current, as the real
// one does through its host lifecycle.
package com.facebook.react

import androidx.activity.ComponentActivity

abstract class ReactActivity : ComponentActivity() {

    open fun getMainComponentName(): String? = null

    private val reactContext
        get() = (application as? ReactApplication)?.reactNativeHost?.reactApplicationContext

    override fun onResume() {
        super.onResume()
        reactContext?.currentActivity = this
    }

    override fun onPause() {
        clearCurrentActivity()
        super.onPause()
    }

    override fun onDestroy() {
        clearCurrentActivity()
        super.onDestroy()
    }

    private fun clearCurrentActivity() {
        val context = reactContext ?: return
        if (context.currentActivity === this) context.currentActivity = null
    }
}
