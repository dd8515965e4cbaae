/*
 * Forwards to SleepSegmentDao. Unlike the other repositories, it can also read every stored
 * segment.
 */
package com.norvilix.nyx.RiseHealthKit.domain.repositories

import com.norvilix.nyx.RiseHealthKit.data.daos.SleepSegmentDao
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment

/**
 * Sleep segment rows over SleepSegmentDao, by segment start. clean removes segments starting on or
 * before the date.
 */
class SleepSegmentRepository(private val sleepSegmentDao: SleepSegmentDao) {
    /**
     * Passes a one-item list to the replacing batch insert.
     */
    fun insert(sleepSegment: SleepSegment) = sleepSegmentDao.insertAll(listOf(sleepSegment))

    fun insertAll(sleepSegments: List<SleepSegment>) = sleepSegmentDao.insertAll(sleepSegments)

    /**
     * Reads the whole table, oldest start first, with no date limit.
     */
    fun get(): List<SleepSegment> = sleepSegmentDao.getAll()

    fun get(startDate: Long, endDate: Long): List<SleepSegment> = sleepSegmentDao.getInRange(startDate, endDate)

    fun count(): Int = sleepSegmentDao.getRowCount()

    fun clean(expireDate: Long) = sleepSegmentDao.deleteLessThanOrEqualToDate(expireDate)

    /**
     * Removes every segment, unlike clean.
     */
    fun clear() = sleepSegmentDao.deleteAll()
}
