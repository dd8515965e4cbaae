package com.norvilix.nyx.bridge

import android.content.SharedPreferences
import com.datadog.android.log.Logger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * The `LoggerBridge` class is a native module for React Native that facilitates
 * logging between JavaScript and Android native code. It provides a public API
 * method for logging messages at various log levels, which can be called from JS.
 *
 * @param reactContext The context in which the React Native module will operate.
 */
class LoggerBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val logger: RiseLogger
    private val sharedPreferences: SharedPreferences

    init {
        val appContext = reactApplicationContext

        // The module takes only the React context, so both dependencies are pulled from the Hilt
        // singleton component through the entry point rather than injected.
        logger = EntryPointAccessors
            .fromApplication(appContext, LoggerBridgeEntryPoint::class.java)
            .logger

        sharedPreferences = EntryPointAccessors
            .fromApplication(appContext, LoggerBridgeEntryPoint::class.java)
            .sharedPreferences
    }

    /**
     * Logs a message with the specified log level.
     *
     * This method handles log entries from the JavaScript layer and routes them
     * to the appropriate logging method in the Datadog frontend logger based on
     * the provided log level string.
     *
     * @param line The message to log.
     * @param logLevel The level of the log entry, represented as a string.
     */
    @ReactMethod
    fun log(line: String, logLevel: String = "info") {
        // "notice" maps to verbose, and any unrecognised level falls back to info. When
        // frontEndLogger is null, the line is silently dropped.
        when (logLevel) {
            "debug"    -> logger.frontEndLogger?.d(addPersonToMessage(line))
            "info"     -> logger.frontEndLogger?.i(addPersonToMessage(line))
            "notice"   -> logger.frontEndLogger?.v(addPersonToMessage(line))
            "warn"     -> logger.frontEndLogger?.w(addPersonToMessage(line))
            "error"    -> logger.frontEndLogger?.e(addPersonToMessage(line))
            "critical" -> logger.frontEndLogger?.wtf(addPersonToMessage(line))
            else       -> logger.frontEndLogger?.i(addPersonToMessage(line))
        }
    }

    /**
     * Prepends the current person's identifier to the log message for context.
     *
     * @param message The original log message.
     * @return The log message with the person ID prepended in the format "[person=<id>] <message>".
     */
    private fun addPersonToMessage(message: String): String{
        // Read on every call, so a newly stored person ID tags the very next line. A missing key
        // gives "[person=unknown] app started" for the message "app started".
        val personId = sharedPreferences.getString("Nyx:PersonId", null)
        return "[person=${personId ?: "unknown"}] $message"
    }

    /**
     * Returns the name of the native module for use in React Native.
     *
     * This function is overridden to provide the name of the native module,
     * which can be used to identify the module in the JavaScript layer.
     *
     * @return The name of the native module, "LoggerBridge".
     */
    override fun getName(): String = "LoggerBridge"

    /**
     * The `LoggerBridgeEntryPoint` interface defines the entry point for accessing
     * logger and shared preferences dependencies in the Android framework.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface LoggerBridgeEntryPoint{
        /**
         * This is the "react-native" preferences file from DataModule, which is where the
         * "Nyx:PersonId" key is read from.
         */
        val sharedPreferences: SharedPreferences
        val logger: RiseLogger
    }

}
