/*
 * Runs the app's sleep finders on hand-built data whose answers can be worked out by reading the
 * times: DroidSleepAlgorithm, ScreenSleepAlgorithm, the legacy SoftSleepAlgorithm, and the ML path
 * (DataProcessor, DroidSleepModelInference and SleepDetector). Each finder returns SoftSleep
 * values carrying its own version string. The helpers build inputs from day/hour/minute times:
 * steps and screen events by minute, and night() as a full SleepQueryData for one night. The ML
 * tests work in minute indexes counted from 15:00 on the first day.
 */
package com.norvilix.nyx.softsleep

import androidx.test.core.app.ApplicationProvider
import com.norvilix.nyx.MainApplication
import com.norvilix.nyx.RiseHealthKit.StepActivity
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.droidsleep.DroidSleepAlgorithm
import com.norvilix.nyx.RiseHealthKit.droidsleep.ScreenSleepAlgorithm
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.ActivityData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SleepQueryData
import com.norvilix.nyx.RiseHealthKit.droidsleep.models.SourceType
import com.norvilix.nyx.RiseHealthKit.droidsleepml.DataProcessor
import com.norvilix.nyx.RiseHealthKit.droidsleepml.DroidSleepModelInference
import com.norvilix.nyx.RiseHealthKit.droidsleepml.SleepDetector
import com.norvilix.nyx.RiseHealthKit.droidsleepml.findCutoffIndex
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.ModelInputData
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepEvent
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepQueryDataExt
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleepAlgorithm
import com.norvilix.nyx.utilities.RiseLogger
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.ln
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The four algorithms on made-up nights (UTC, January 2024), with the results worked out by hand. */
@RunWith(RobolectricTestRunner::class)
class SleepAlgorithmsTest {
    private val logger = RiseLogger(null)

    /**
     * Epoch millis for a UTC time; for example, t(1, 23, 0) + 600_000 is 23:10 the same day.
     */
    private fun t(day: Int, hour: Int, minute: Int) =
        ZonedDateTime.of(2024, 1, day, hour, minute, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * Each step entry covers one minute, from time to time + 60_000.
     */
    private fun steps(vararg s: Pair<Long, Int>) = s.map { (time, n) -> StepActivity(time, time + 60_000, n.toDouble()) }

    /**
     * Screen events use the same isScreenOn_true and isScreenOn_false types that the receivers
     * store.
     */
    private fun screen(vararg s: Pair<Long, Boolean>) = s.map { (time, on) -> UserActivity(time, "isScreenOn_$on") }

    /**
     * There are no steps between the 22:40 entry and 07:20.
     */
    private val nightSteps = steps(t(1, 21, 30) to 40, t(1, 22, 40) to 12, t(2, 7, 20) to 55, t(2, 8, 0) to 80)
    /**
     * The screen is on from 22:50 to 22:55 and again from 06:55 to 07:05.
     */
    private val nightScreen = screen(t(1, 22, 50) to true, t(1, 22, 55) to false, t(2, 6, 55) to true, t(2, 7, 5) to false)

    /**
     * E1 up to [until]: the steps, the screen events and a classification every 10 min from 21:00, still and dark
     * (1, 1) from 23:00 to 06:50 except at [wakes], else moving and lit (6, 6); with [phoneOff] none strictly
     * between 01:00 and 05:00.
     */
    private fun night(background: Boolean = false, until: Long = t(2, 9, 0), phoneOff: Boolean = true, wakes: List<Long> = listOf()) =
        SleepQueryData(
            generateSequence(t(1, 21, 0)) { it + 600_000 }.takeWhile { it <= until }
                .filter { !phoneOff || it <= t(2, 1, 0) || it >= t(2, 5, 0) }
                .map { val still = it in t(1, 23, 0)..t(2, 6, 50) && it !in wakes; SleepClassification(it, 90, if (still) 1 else 6, if (still) 1 else 6) }
                .toList(),
            nightSteps.filter { it.startDate <= until }, nightScreen.filter { it.date <= until }, "2024-01-02", "UTC", background
        )

    @Test
    fun droidSleepFillsThePhoneOffGapAndEndsAtTheMorningScreenOn() {
        val algorithm = DroidSleepAlgorithm(logger)
        // The sleep starts at 23:00, when the still records begin, and ends at 06:55, when the
        // screen comes on.
        val expected = SoftSleep(t(1, 23, 0), t(2, 6, 55), "1.0.0")
        assertEquals(expected, algorithm.findDroidSleep(night()))
        assertEquals(expected, algorithm.findDroidSleep(night(background = true)))
        // In the background a night whose last 10 minutes are still is not over yet.
        assertNull(algorithm.findDroidSleep(night(background = true, until = t(2, 6, 50))))
        // A 40-minute wake at 03:00 is merged forward; a lone wake record at 05:00 is flipped.
        val wakes = listOf(t(2, 3, 0), t(2, 3, 10), t(2, 3, 20), t(2, 3, 30), t(2, 5, 0))
        // The wakes are four records at 03:00–03:30 (40 minutes) and one at 05:00, and with them
        // the result is still the same sleep.
        assertEquals(expected, algorithm.findDroidSleep(night(phoneOff = false, wakes = wakes)))
        // Sleeps a few hundred ms apart are equal, and so are their hashes.
        assertEquals(setOf(expected), setOf(expected, SoftSleep(t(1, 23, 0) + 400, t(2, 6, 55) - 300, "1.0.0")))
        // A screen-on hours after the end leaves the end where the stillness stopped.
        assertEquals(SoftSleep(t(1, 23, 0), t(2, 7, 0), "1.0.0"),
            algorithm.findDroidSleep(night().copy(userActivities = screen(t(2, 12, 0) to true))))
        // Runs of one or two records at the end of the data are kept, as one segment.
        val records = listOf(false, false, false, true, true, true, false, true).mapIndexed { i, active ->
            ActivityData(timestamp = t(2, 7, 0) + i * 600_000L, activity = active, value = 0.0, source = SourceType.Sleep)
        }
        // The records run F F F T T T F T at 10-minute steps. The spans start at 07:00 and 07:30,
        // and the last two one-record runs join into a single segment from 08:00 that ends at
        // 08:10, the last record's time.
        assertEquals(listOf(t(2, 7, 0), t(2, 7, 30), t(2, 8, 0)) to t(2, 8, 10),
            algorithm.smoothAlternatingSpans(records, true)!!.let { s -> s.map { it.startTime } to s.last().endTime })
    }

    @Test
    fun screenSleepTakesTheLongestNightGapBetweenStepsAndScreenChanges() {
        val algorithm = ScreenSleepAlgorithm(logger)
        val daySteps = steps(t(1, 19, 0) to 300, t(1, 20, 15) to 120, t(1, 21, 30) to 45, t(1, 22, 45) to 20,
            t(2, 7, 10) to 60, t(2, 7, 30) to 400, t(2, 8, 0) to 250, t(2, 9, 0) to 500)
        // The screen goes off at 23:40 and comes on at 06:50; the steps stop after 22:45 and
        // resume at 07:10.
        val dayScreen = screen(t(1, 21, 0) to true, t(1, 21, 20) to false, t(1, 23, 10) to true, t(1, 23, 40) to false,
            t(2, 6, 50) to true, t(2, 7, 0) to false, t(2, 8, 30) to true)
        // There are no classifications and the date is null, so only steps and screen changes can
        // decide the result.
        fun query(steps: List<StepActivity>, background: Boolean = false) = SleepQueryData(listOf(), steps, dayScreen, null, "UTC", background)

        // The result runs from the 23:40 screen-off to the 06:50 screen-on, with no step inside.
        val expected = SoftSleep(t(1, 23, 40), t(2, 6, 50), "0.1.0")
        assertEquals(expected, algorithm.findSleep(query(daySteps)))
        // A lone step at 03:00 splits the gap; the shorter block is extended back to 23:40.
        assertEquals(expected, algorithm.findSleep(query(daySteps + steps(t(2, 3, 0) to 15))))
        // The same data run in the background gives null.
        assertNull(algorithm.findSleep(query(daySteps, background = true)))
    }

    @Test
    fun legacySoftSleepPicksTheInactivityNearestOneToEightAm() {
        // Times are taken relative to the current date in the default zone, unlike t(), because
        // these queries give no date or zone.
        fun today(day: Long, hour: Int, minute: Int) =
            ZonedDateTime.of(LocalDate.now().plusDays(day), LocalTime.of(hour, minute), ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The entry with 0 steps at 23:30 does not break the gap: the expected sleep below still
        // starts at 22:55.
        val evening = steps(today(-1, 21, 30) to 40, today(-1, 22, 40) to 12, today(-1, 23, 30) to 0)
        val morning = steps(today(0, 7, 20) to 55, today(0, 8, 0) to 80)
        val screenEvents = screen(today(-1, 22, 50) to true, today(-1, 22, 55) to false, today(0, 6, 55) to true)
        val algorithm = SoftSleepAlgorithm(logger)
        val expected = SoftSleep(today(-1, 22, 55), today(0, 6, 55), "0.0.2")
        // full adds a screen-off at 07:05 after the morning screen-on.
        val full = SleepQueryData(listOf(), evening + morning, screenEvents + screen(today(0, 7, 5) to false))
        assertEquals(expected, algorithm.findSoftSleep(full))
        // The night's gap also counts when its end is the last activity.
        assertEquals(expected, algorithm.findSoftSleep(SleepQueryData(listOf(), evening, screenEvents)))
        // The same data in the background gives null.
        assertNull(algorithm.findSoftSleep(SleepQueryData(listOf(), evening, screenEvents, isBackground = true)))
    }

    @Test
    fun dataProcessorBuildsA1440MinuteScaffoldCutAtTheCutoff() {
        // Every record sits some seconds into its minute: the classification at 23:00:20, the
        // screen-on at 06:50:30 and the battery reading at 15:00:05.
        val input = SleepQueryDataExt(
            listOf(SleepClassification(t(1, 23, 0) + 20_000, 90, 1, 1)), steps(t(2, 7, 10) to 60),
            listOf(UserActivity(t(2, 6, 50) + 30_000, "isScreenOn_true")), listOf(BatteryStatus(t(1, 15, 0) + 5_000, "unplugged", 80f)),
            "2024-01-02", "UTC"
        )
        // The cutoff is 10:00 on the second day.
        val rows = DataProcessor().processData(input, Instant.ofEpochMilli(t(2, 10, 0)))
        // Row i is the minute i minutes after 15:00 on the first day.
        fun row(i: Int) = Instant.ofEpochMilli(t(1, 15, 0) + i * 60_000L)
        // 10:00 is 19 hours after 15:00, so every row from 1140 onward is filled with -2.
        val cut = ModelInputData(row(1140), -2.0, -2.0, -2.0, -2, -2.0, -2, -2, -2, -2, -2)
        // The battery's 80 appears as 0.8, the classification's 1 and 1 as 1/6, and the 60 steps
        // as ln(1 + 60). In the rows for 23:00, 06:50 and 07:10, one of the trailing flags drops
        // to 0.
        assertEquals(listOf(
            ModelInputData(row(0), 0.0, 0.0, 0.0, 0, 0.8, 1, 1, 1, 1, 0),
            ModelInputData(row(480), 1 / 6.0, 1 / 6.0, 0.0, 0, 0.8, 1, 0, 1, 1, 0),
            ModelInputData(row(950), 0.0, 0.0, 0.0, 1, 0.8, 1, 1, 1, 0, 0),
            ModelInputData(row(970), 0.0, 0.0, ln(61.0), 0, 0.8, 1, 1, 0, 1, 0),
            cut, cut.copy(timestamp = row(1439))
        ), listOf(rows[0], rows[480], rows[950], rows[970], rows[1140], rows[1439]))
        // 1440 rows make one day of minutes, and the cutoff found is row 1140.
        assertEquals(1440 to 1140, rows.size to rows.findCutoffIndex())
    }

    @Test
    fun droidSleepMLRunsTheModelAndSplitsTheNightAtAWake() {
        // One classification a minute from 15:00 until the 10:00 cutoff: still from 23:00 to 06:59 but awake 03:00-03:19.
        val classifications = (0 until 1140).map { m ->
            val still = m in 480..959 && m !in 720..739
            // Each classification sits 20 s into its minute. Minutes 480–959 are 23:00 to 06:59,
            // and minutes 720–739 are 03:00 to 03:19.
            SleepClassification(t(1, 15, 0) + m * 60_000L + 20_000, 90, if (still) 1 else 6, if (still) 1 else 6)
        }
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        val inference = DroidSleepModelInference(logger, app, DataProcessor())
        val data = SleepQueryDataExt(classifications, listOf(), listOf(), listOf(), "2024-01-02", "UTC", false)
        // The 20-minute wake splits the night into two sleeps: 23:00 to 02:59, then 03:20 to
        // 06:59.
        assertEquals(
            listOf(SoftSleep(t(1, 23, 0), t(2, 2, 59), "2.0.0"), SoftSleep(t(2, 3, 20), t(2, 6, 59), "2.0.0")),
            inference.findDroidSleepML(data, Instant.ofEpochMilli(t(2, 10, 0)))
        )
    }

    @Test
    fun sleepDetectorKeepsWakesShorterThanFourMinutesInsideTheSleep() {
        val detector = SleepDetector(logger)
        // One value per minute: 0.05 for minutes 480–959 apart from 700–702, which like every
        // other minute get 0.95.
        val curve = List(1440) { i -> floatArrayOf(if (i in 480..959 && i !in 700..702) 0.05f else 0.95f) }
        // The three-minute wake at 700–702 stays inside the single event from 480 to 959.
        assertEquals(listOf(SleepEvent(480, 959)), detector.calculateSleep(curve))
        // A curve that is high in every minute yields no sleep.
        assertEquals(listOf<SleepEvent>(), detector.calculateSleep(List(1440) { floatArrayOf(0.95f) }))
    }
}
