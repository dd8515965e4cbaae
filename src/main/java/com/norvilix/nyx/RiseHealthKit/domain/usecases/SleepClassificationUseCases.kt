/*
 * Contract for sleep classification rows. Rows come from Play services SleepClassifyEvent batches,
 * from single confidence, motion and light readings, or from a text file import. They are read by
 * range, aged out or wiped.
 */
package com.norvilix.nyx.RiseHealthKit.domain.usecases

import com.google.android.gms.location.SleepClassifyEvent
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification

interface SleepClassificationUseCases {
    fun addSleepClassifications(classifications: List<SleepClassifyEvent>)
    fun addSleepClassification(timestamp: Long, confidence: Int, motion: Int, light: Int)
    fun getSleepClassifications(startDate: Long, endDate: Long): List<SleepClassification>
    fun cleanSleepClassifications(expireDate: Long): Int
    fun clearAllSleepClassifications()
    fun migrateSleepClassificationsFromTxtFile()
}
