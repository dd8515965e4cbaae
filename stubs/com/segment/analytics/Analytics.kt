// Stand-in for the Segment analytics client (com.segment.analytics) behind RiseAnalytics. The real
// client sends events over the network with a write key; here the "service" is this process: each
// tracked event is recorded in `received` (write key, event, properties) instead of being sent.
package com.segment.analytics

import android.content.Context
import java.util.Collections

class Analytics private constructor(private val writeKey: String) {

    data class Received(val writeKey: String, val event: String, val properties: Properties?)

    fun track(event: String, properties: Properties?) {
        _received.add(Received(writeKey, event, properties))
    }

    class Builder(context: Context, private val writeKey: String) {
        fun build(): Analytics = Analytics(writeKey)
    }

    companion object {
        private val _received = Collections.synchronizedList(mutableListOf<Received>())

        /** Every event tracked in this process, oldest first. */
        val received: List<Received> get() = synchronized(_received) { _received.toList() }
    }
}

class Properties : LinkedHashMap<String, Any?>()
