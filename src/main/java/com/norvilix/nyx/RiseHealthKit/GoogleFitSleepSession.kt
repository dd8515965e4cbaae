/*
 * Turns sleep sessions read from Google Fit and from Health Connect into one shape, with their
 * stages. It merges the two lists and converts sessions into React Native arrays and maps for the
 * JS side. Both factories keep the order of their input; merge is where the sources meet and where
 * the result gets ordered.
 */
package com.norvilix.nyx.RiseHealthKit

import androidx.health.connect.client.records.SleepSessionRecord
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.fitness.result.SessionReadResponse
import com.norvilix.nyx.utilities.RiseLogger
import java.util.concurrent.TimeUnit

/**
 * One sleep session from Google Fit or Health Connect. startDate and endDate are epoch
 * milliseconds; source is the package name of the app that wrote it.
 */
data class GoogleFitSleepSession(
    val startDate: Long,
    val endDate: Long,
    val source: String?,
    val stages: List<GoogleFitSleepDataPoint>
) {
    companion object Factory {
        /**
         * Each session's stages come from the data set the response holds for that session.
         */
        fun create(response: SessionReadResponse, logger: RiseLogger): List<GoogleFitSleepSession> {
            return response.sessions.map { session ->
                GoogleFitSleepSession(
                    startDate = session.getStartTime(TimeUnit.MILLISECONDS),
                    endDate = session.getEndTime(TimeUnit.MILLISECONDS),
                    source = session.appPackageName,
                    stages = GoogleFitSleepDataPoint.create(response.getDataSet(session), logger)
                )
            }
        }

        fun create(records: List<SleepSessionRecord>, logger: RiseLogger): MutableList<GoogleFitSleepSession> {
            return records.map { record ->
                GoogleFitSleepSession(
                    startDate = record.startTime.toEpochMilli(),
                    endDate = record.endTime.toEpochMilli(),
                    source = record.metadata.dataOrigin.packageName,
                    stages = GoogleFitSleepDataPoint.createHealthConnect(record.stages, logger)
                )
            }.toMutableList()
        }

        /**
         * A session of the second list that overlaps one of the first is the same sleep seen by
         * both sources and is left out. Sorted by start.
         */
        fun merge(first: List<GoogleFitSleepSession>, second: List<GoogleFitSleepSession>): List<GoogleFitSleepSession> {
            // Overlap is strict at both ends. With a first-list session of 23:00–07:00, a
            // second-list session of 06:30–08:00 overlaps (23:00 < 08:00 and 06:30 < 07:00) and is
            // dropped, while one starting exactly at 07:00 is kept. Sessions within the same list
            // are never compared, so duplicates inside either list stay.
            val unseen = second.filter { session ->
                first.none { it.startDate < session.endDate && session.startDate < it.endDate }
            }
            // sortedBy is stable, so when two starts are equal, the session from the first list
            // comes before the one from the second.
            return (first + unseen).sortedBy { it.startDate }
        }

        fun toNativeArray(sleepSessions: List<GoogleFitSleepSession>): WritableNativeArray {
            val array = WritableNativeArray()
            sleepSessions.forEach {
                array.pushMap(it.toNativeMap())
            }
            return array
        }
    }

    fun toNativeMap(): WritableNativeMap {
        val map = WritableNativeMap()
        // Dates go out as strings produced by LongToDescriptionString, not as numbers.
        map.putString("startDate", LongToDescriptionString(startDate))
        map.putString("endDate", LongToDescriptionString(endDate))
        map.putString("source", source)
        map.putArray("stages", GoogleFitSleepDataPoint.toNativeArray(stages))
        return map
    }

    override fun toString(): String {
        return "GoogleFitSleepSession [startDate: ${LongToDescriptionString(startDate)}, endDate: ${LongToDescriptionString(endDate)}, source: $source, stages: $stages]"
    }
}
