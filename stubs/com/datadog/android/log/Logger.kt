// Stand-in for Datadog's logs SDK (com.datadog.android.log.Logger). The real SDK only sends after
// Datadog.initialize with a client token, which this project has not got (none is invented here).
// This plain logger keeps every line it is given, with its Logcat priority, so the app's
// front-end log path (LoggerBridge -> RiseLogger.frontEndLogger) can run and be checked offline.
package com.datadog.android.log

import android.util.Log
import java.util.Collections

class Logger private constructor(val name: String?) {

    data class Entry(val priority: Int, val message: String, val throwable: Throwable?)

    private val _entries = Collections.synchronizedList(mutableListOf<Entry>())

    /** Every line given to this logger, oldest first. */
    val entries: List<Entry> get() = synchronized(_entries) { _entries.toList() }

    fun v(message: String, throwable: Throwable? = null) = log(Log.VERBOSE, message, throwable)
    fun d(message: String, throwable: Throwable? = null) = log(Log.DEBUG, message, throwable)
    fun i(message: String, throwable: Throwable? = null) = log(Log.INFO, message, throwable)
    fun w(message: String, throwable: Throwable? = null) = log(Log.WARN, message, throwable)
    fun e(message: String, throwable: Throwable? = null) = log(Log.ERROR, message, throwable)
    fun wtf(message: String, throwable: Throwable? = null) = log(Log.ASSERT, message, throwable)

    private fun log(priority: Int, message: String, throwable: Throwable?) {
        _entries.add(Entry(priority, message, throwable))
    }

    class Builder {
        private var name: String? = null
        fun setName(name: String): Builder = apply { this.name = name }
        fun build(): Logger = Logger(name)
    }
}
