// Stand-in for the read results of Google Fit (com.google.android.gms:play-services-fitness), which
// no Maven repository serves: only the members the app reads.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Session

class DataReadResponse internal constructor(val buckets: List<Bucket>)

class SessionReadResponse internal constructor(
    val sessions: List<Session>,
    private val dataSets: Map<Session, List<DataSet>>
) {
    fun getDataSet(session: Session): List<DataSet> =
        dataSets[session] ?: throw IllegalArgumentException("Session not in this response")
}
