/*
 * Holds one Segment Analytics client, built once because the class is a Hilt singleton, and
 * forwards named events with optional properties.
 */
package com.norvilix.nyx.utilities

import android.content.Context
import com.norvilix.nyx.BuildConfig
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Sends product analytics events to Segment. */
@Singleton
class RiseAnalytics @Inject constructor(@ApplicationContext context: Context) {

    private val analytics = Analytics.Builder(context, BuildConfig.SEGMENT_WRITE_KEY).build()

    fun track(event: String, properties: Map<String, Any>?) {
        // A null map sends the event without properties; otherwise the entries are copied into a
        // Segment Properties object.
        analytics.track(event, properties?.let { Properties().apply { putAll(it) } })
    }
}
