// Stand-in for the Google Fit store on the device (play-services-fitness is not served by any
// Maven repository). The History, Sessions and Recording clients read and write it; tests and the
// start command put the user's step deltas and sleep sessions in through insertSteps and
// insertSleepSession, as the Fit app would record them.
package com.google.android.gms.fitness

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.data.Subscription

object FitnessStore {
    internal class StepDelta(val startMillis: Long, val endMillis: Long, val steps: Int)

    internal class SleepSession(val session: Session, val stages: DataSet)

    private val stepDeltas = mutableListOf<StepDelta>()
    private val sleepSessions = mutableListOf<SleepSession>()
    private val subscriptions = mutableListOf<Subscription>()

    /** Records steps walked between the two epoch-millisecond times. */
    @Synchronized
    fun insertSteps(startMillis: Long, endMillis: Long, steps: Int) {
        stepDeltas.add(StepDelta(startMillis, endMillis, steps))
    }

    /**
     * Records a sleep session written by the app packageName; each stage is
     * (start ms, end ms, sleep segment type: 1 awake, 2 sleep, 3 out-of-bed, 4 light, 5 deep, 6 REM).
     */
    @Synchronized
    fun insertSleepSession(packageName: String, startMillis: Long, endMillis: Long, stages: List<Triple<Long, Long, Int>>) {
        val points = stages.map { (start, end, type) ->
            DataPoint(start, end, mapOf(Field.FIELD_SLEEP_SEGMENT_TYPE to type))
        }
        sleepSessions.add(SleepSession(Session(startMillis, endMillis, packageName), DataSet(DataType.TYPE_SLEEP_SEGMENT, points)))
    }

    @Synchronized
    fun clear() {
        stepDeltas.clear()
        sleepSessions.clear()
        subscriptions.clear()
    }

    @Synchronized
    internal fun stepDeltas(): List<StepDelta> = stepDeltas.toList()

    @Synchronized
    internal fun sleepSessions(): List<SleepSession> = sleepSessions.toList()

    @Synchronized
    internal fun subscriptions(): List<Subscription> = subscriptions.toList()

    @Synchronized
    internal fun subscribe(dataType: DataType) {
        if (subscriptions.none { it.dataType == dataType }) {
            subscriptions.add(Subscription(dataType))
        }
    }
}
