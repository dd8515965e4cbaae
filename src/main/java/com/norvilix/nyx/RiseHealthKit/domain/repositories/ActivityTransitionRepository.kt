/*
 * Thin wrapper over ActivityTransitionDao. It offers single-row inserts, a date-range read,
 * counting and two kinds of deletion.
 */
package com.norvilix.nyx.RiseHealthKit.domain.repositories

import com.norvilix.nyx.RiseHealthKit.data.daos.ActivityTransitionDao
import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition

/**
 * Activity transition rows over ActivityTransitionDao. clean removes rows on or before the date.
 */
class ActivityTransitionRepository(private val activityTransitionDao: ActivityTransitionDao) {
    /**
     * Wraps the row in a one-item list to reuse the DAO's replacing batch insert.
     */
    fun insert(activityTransition: ActivityTransition) = activityTransitionDao.insertAll(listOf(activityTransition))

    /**
     * Both bounds are inclusive, and rows come back in ascending timestamp order.
     */
    fun get(startDate: Long, endDate: Long): List<ActivityTransition> = activityTransitionDao.getInRange(startDate, endDate)

    fun count(): Int = activityTransitionDao.getRowCount()

    fun clean(expireDate: Long) = activityTransitionDao.deleteLessThanOrEqualToDate(expireDate)

    /**
     * Unlike clean, removes every row regardless of date.
     */
    fun clear() = activityTransitionDao.deleteAll()
}
