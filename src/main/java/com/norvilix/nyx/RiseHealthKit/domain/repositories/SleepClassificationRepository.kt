/*
 * Forwards to SleepClassificationDao. Classifications can be inserted one at a time or in a batch,
 * read by an inclusive date range, counted, pruned by date or cleared.
 */
package com.norvilix.nyx.RiseHealthKit.domain.repositories

import com.norvilix.nyx.RiseHealthKit.data.daos.SleepClassificationDao
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification

/**
 * Sleep classification rows over SleepClassificationDao. clean removes rows on or before the date.
 */
class SleepClassificationRepository(private val sleepClassificationDao: SleepClassificationDao) {
    /**
     * Same replacing insert as insertAll, with a one-item list.
     */
    fun insert(sleepClassification: SleepClassification) = sleepClassificationDao.insertAll(listOf(sleepClassification))

    fun insertAll(sleepClassifications: List<SleepClassification>) = sleepClassificationDao.insertAll(sleepClassifications)

    /**
     * Returns rows with a timestamp from startDate through endDate, oldest first.
     */
    fun get(startDate: Long, endDate: Long): List<SleepClassification> = sleepClassificationDao.getInRange(startDate, endDate)

    fun count(): Int = sleepClassificationDao.getRowCount()

    fun clean(expireDate: Long) = sleepClassificationDao.deleteLessThanOrEqualToDate(expireDate)

    fun clear() = sleepClassificationDao.deleteAll()
}
