/*
 * Lists the native modules React Native loads for this app and declares no native views.
 */
package com.norvilix.nyx

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.norvilix.nyx.RiseHealthKit.RiseHealthKit
import com.norvilix.nyx.bridge.CustomTabsBridge
import com.norvilix.nyx.bridge.LoggerBridge
import com.norvilix.nyx.bridge.RelaxationMediaNotificationBridge
import com.norvilix.nyx.bridge.WakeAlarmBridge

/** The app's native modules, as the JS side knows them. */
class NyxPackage : ReactPackage {
  /**
   * Each call builds new instances of all five modules around the given context, so no instance is
   * shared between React contexts.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    RiseHealthKit(reactContext),
    WakeAlarmBridge(reactContext),
    RelaxationMediaNotificationBridge(reactContext),
    CustomTabsBridge(reactContext),
    LoggerBridge(reactContext),
  )

  /**
   * No custom native UI components are exposed.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
