// Stand-in for React Native's DeviceEventManagerModule (react-android; its bridge cannot load on a
// JVM): only the JS event emitter interface that modules get through ReactContext.getJSModule.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
