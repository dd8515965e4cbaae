// Stand-in for com.google.android.gms.fitness.Fitness and its Recording, History and Sessions clients
// (play-services-fitness is not served by any Maven repository). They work on FitnessStore: History
// reads really sum the stored step deltas into the requested time buckets, Sessions reads really
// filter the stored sessions by time, app and type. Results come as real play-services Tasks.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Subscription
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object Fitness {
    fun getRecordingClient(context: Context, account: GoogleSignInAccount): RecordingClient = RecordingClient()

    fun getHistoryClient(context: Context, account: GoogleSignInAccount): HistoryClient = HistoryClient()

    fun getSessionsClient(context: Context, account: GoogleSignInAccount): SessionsClient = SessionsClient(context.packageName)
}

class RecordingClient internal constructor() {
    fun listSubscriptions(): Task<MutableList<Subscription?>?> =
        Tasks.forResult(FitnessStore.subscriptions().toMutableList<Subscription?>())

    fun subscribe(dataType: DataType): Task<Void?> {
        FitnessStore.subscribe(dataType)
        return Tasks.forResult(null)
    }
}

class HistoryClient internal constructor() {
    /**
     * One bucket per time slice of the request; a step delta counts in the bucket its start falls
     * in. A bucket without deltas holds an empty data set.
     */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        val deltas = FitnessStore.stepDeltas()
        val buckets = mutableListOf<Bucket>()
        var bucketStart = request.startMillis
        while (bucketStart < request.endMillis) {
            val bucketEnd = minOf(bucketStart + request.bucketMillis, request.endMillis)
            val inBucket = deltas.filter { it.startMillis >= bucketStart && it.startMillis < bucketEnd }
            val points = if (inBucket.isEmpty()) {
                listOf()
            } else {
                listOf(DataPoint(bucketStart, bucketEnd, mapOf(Field.FIELD_STEPS to inBucket.sumOf { it.steps })))
            }
            buckets.add(Bucket(listOf(DataSet(request.dataType, points))))
            bucketStart = bucketEnd
        }
        return Tasks.forResult(DataReadResponse(buckets))
    }
}

class SessionsClient internal constructor(private val packageName: String) {
    /**
     * Sleep sessions overlapping the interval, only when the request includes sleep sessions, and
     * only this app's unless it reads from all apps; each with its data sets of the requested types.
     */
    fun readSession(request: SessionReadRequest): Task<SessionReadResponse> {
        val found = FitnessStore.sleepSessions().filter {
            val session = it.session
            request.includeSleepSessions &&
                (request.fromAllApps || session.appPackageName == packageName) &&
                session.getStartTime(TimeUnit.MILLISECONDS) < request.endMillis &&
                session.getEndTime(TimeUnit.MILLISECONDS) > request.startMillis
        }
        val dataSets = found.associate { sleep ->
            sleep.session to listOf(sleep.stages).filter { it.dataType in request.dataTypes }
        }
        return Tasks.forResult(SessionReadResponse(found.map { it.session }, dataSets))
    }
}
