/*
 * Contract for sleep segments. Segments come from Play services SleepSegmentEvent batches, from
 * single start, end and status records, or from a text file import. They are read in full or by
 * range, aged out or wiped.
 */
package com.norvilix.nyx.RiseHealthKit.domain.usecases

import com.google.android.gms.location.SleepSegmentEvent
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment

interface SleepSegmentUseCases {
    fun addSleepSegments(segments: List<SleepSegmentEvent>)
    fun addSleepSegment(startTimestamp: Long, endTimestamp: Long, status: Int)
    fun getSleepSegments(): List<SleepSegment>
    fun getSleepSegmentsBetween(startDate: Long, endDate: Long): List<SleepSegment>
    fun cleanSleepSegments(expireDate: Long): Int
    fun clearAllSleepSegments()
    fun migrateSleepSegmentsFromTxtFile()
}
