/*
 * Each method forwards to exactly one DAO call and adds no checks, caching or thread switching, so
 * the calls run on the caller's thread.
 */
package com.norvilix.nyx.RiseHealthKit.domain.repositories

import com.norvilix.nyx.RiseHealthKit.data.daos.UserActivityDao
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

/**
 * User activity rows over UserActivityDao. clean removes rows on or before the date.
 */
class UserActivityRepository(private val userActivityDao: UserActivityDao) {
    /**
     * The single row is wrapped in a list, so one-row and batch inserts both use the DAO's
     * insertAll.
     */
    fun insert(userActivity: UserActivity) = userActivityDao.insertAll(listOf(userActivity))

    fun insertAll(userActivities: List<UserActivity>) = userActivityDao.insertAll(userActivities)

    fun get(): List<UserActivity> = userActivityDao.getAll()

    fun get(startDate: Long, endDate: Long): List<UserActivity> = userActivityDao.getInRange(startDate, endDate)

    fun count(): Int = userActivityDao.getRowCount()

    fun clean(expireDate: Long) = userActivityDao.deleteLessThanOrEqualToDate(expireDate)

    fun clear() = userActivityDao.deleteAll()
}
