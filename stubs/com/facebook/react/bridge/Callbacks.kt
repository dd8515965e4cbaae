// Stand-in for React Native's Callback and Promise (react-android; its native bridge cannot load
// on a JVM). The implementations are made by the stand-in host (com.facebook.react.ReactNativeHost),
// which passes what the module gives back to its listener.
package com.facebook.react.bridge

interface Callback {
    fun invoke(vararg args: Any?)
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String?, message: String?)
    fun reject(code: String?, throwable: Throwable?)
    fun reject(code: String?, message: String?, throwable: Throwable?)
    fun reject(throwable: Throwable)
}
