/*
 * Checks how Health Connect client records become the app's StepActivity and GoogleFitSleepSession
 * values, and how each type merges with entries from a second source. The records are built by
 * hand in the shape a client read returns. Every time is a whole number of minutes after t0,
 * written with min() as epoch millis or with at() as an Instant, so expected values can be read
 * straight off the minute numbers.
 */
package com.norvilix.nyx.health

import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.GoogleFitSleepDataPoint
import com.norvilix.nyx.RiseHealthKit.GoogleFitSleepSession
import com.norvilix.nyx.RiseHealthKit.RiseHealthKit
import com.norvilix.nyx.RiseHealthKit.StepActivity
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Health Connect conversions, on records built as the Health Connect client returns them. */
@RunWith(RobolectricTestRunner::class)
class HealthRecordsTest {
    /**
     * The logger comes from the app's Hilt graph through the module's entry point, so the
     * conversions get the same binding they get in the app.
     */
    private val logger = EntryPointAccessors.fromApplication(
        ApplicationProvider.getApplicationContext<MainApplication>(), RiseHealthKit.RiseHealthKitEntryPoint::class.java
    ).getLogger()

    private val t0 = 1_718_150_400_000L // 2024-06-12T00:00Z
    /**
     * For example, min(2) = t0 + 2 × 60_000 = t0 + 120_000 ms.
     */
    private fun min(n: Int) = t0 + n * 60_000L
    private fun at(n: Int) = Instant.ofEpochMilli(min(n))

    @Test
    fun stepMinuteGroupsBecomeStepActivitiesSkippingGroupsWithoutSteps() {
        // A null step count gives an empty metrics map, which is what a minute with no steps
        // returns.
        fun group(n: Int, steps: Long?) = AggregationResultGroupedByDuration(
            AggregationResult(steps?.let { mapOf(StepsRecord.COUNT_TOTAL.metricKey to it) } ?: mapOf(), mapOf(), setOf()),
            at(n), at(n + 1), ZoneOffset.UTC
        )
        // Groups 0 and 2 each become an activity spanning their minute, with the count as a
        // Double; group 1 has no COUNT_TOTAL value and is dropped.
        val steps = StepActivity.create(listOf(group(0, 12), group(1, null), group(2, 30)), StepsRecord.COUNT_TOTAL)
        assertEquals(listOf(StepActivity(min(0), min(1), 12.0), StepActivity(min(2), min(3), 30.0)), steps)

        // A minute counted by both sources is kept once.
        val merged = StepActivity.merge(listOf(StepActivity(min(2), min(3), 25.0), StepActivity(min(5), min(6), 8.0)), steps)
        // Both lists have an entry starting at min(2); the result keeps the 30 from the second
        // argument and drops the 25, and the entries come out ordered by start: 0, 2, 5.
        assertEquals(listOf(min(0) to 12.0, min(2) to 30.0, min(5) to 8.0), merged.map { it.startDate to it.steps })
    }

    /** Metadata as a read gives it, with the writing app's package; its constructor is internal to the client. */
    private fun readMetadata(packageName: String): Metadata = Metadata::class.java.getConstructor(
        Int::class.java, String::class.java, DataOrigin::class.java, Instant::class.java, String::class.java, Long::class.java, Device::class.java
    ).newInstance(Metadata.RECORDING_METHOD_UNKNOWN, "id-1", DataOrigin(packageName), Instant.EPOCH, null, 0L, null)

    @Test
    fun sleepSessionRecordsBecomeSessionsWithSourceAndStages() {
        // An eight-hour session (minutes 0 to 480) whose three stages cover it end to end with no
        // gaps.
        val record = SleepSessionRecord(
            startTime = at(0), startZoneOffset = ZoneOffset.UTC, endTime = at(480), endZoneOffset = ZoneOffset.UTC,
            metadata = readMetadata("com.sleep.app"), title = null, notes = null,
            stages = listOf(
                SleepSessionRecord.Stage(at(0), at(20), SleepSessionRecord.STAGE_TYPE_AWAKE),
                SleepSessionRecord.Stage(at(20), at(300), SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(at(300), at(480), SleepSessionRecord.STAGE_TYPE_REM)
            )
        )
        // single() also checks that one record yields exactly one session.
        val session = GoogleFitSleepSession.create(listOf(record), logger).single()
        // Each stage keeps its bounds, and its stage-type constant becomes one of these label
        // strings.
        val stages = listOf(
            GoogleFitSleepDataPoint(min(0), min(20), "Awake (during sleep)"),
            GoogleFitSleepDataPoint(min(20), min(300), "Deep sleep"),
            GoogleFitSleepDataPoint(min(300), min(480), "REM sleep")
        )
        // The source field is the package name taken from the record's DataOrigin.
        assertEquals(GoogleFitSleepSession(min(0), min(480), "com.sleep.app", stages), session)

        // The same night from Google Fit counts once; a separate nap is kept.
        val fitNight = GoogleFitSleepSession(min(5), min(470), "com.sleep.app", listOf())
        // The nap runs from minute 800 to 830, well after the session ends at 480, while fitNight
        // (5 to 470) lies inside the session.
        val fitNap = GoogleFitSleepSession(min(800), min(830), "com.sleep.app", listOf())
        // fitNight overlaps the session and is dropped, and the nap is appended after it, so the
        // entries in the first list win.
        assertEquals(listOf(session, fitNap), GoogleFitSleepSession.merge(listOf(session), listOf(fitNap, fitNight)))
    }
}
