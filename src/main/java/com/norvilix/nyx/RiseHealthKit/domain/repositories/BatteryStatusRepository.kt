/*
 * Forwards each call to BatteryStatusDao, adding a single-row insert and exposing the latest
 * stored status.
 */
package com.norvilix.nyx.RiseHealthKit.domain.repositories

import com.norvilix.nyx.RiseHealthKit.data.daos.BatteryStatusDao
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus

/**
 * Battery status rows over BatteryStatusDao. clean removes rows on or before the date.
 */
class BatteryStatusRepository(private val batteryStatusDao: BatteryStatusDao) {
    /**
     * Goes through the DAO's replacing batch insert with a one-item list.
     */
    fun insert(batteryStatus: BatteryStatus) = batteryStatusDao.insertAll(listOf(batteryStatus))

    /**
     * Range bounds are inclusive, and rows come back ascending by timestamp.
     */
    fun get(startDate: Long, endDate: Long): List<BatteryStatus> = batteryStatusDao.getInRange(startDate, endDate)

    fun getMostRecent(): BatteryStatus? = batteryStatusDao.getMostRecent()

    fun count(): Int = batteryStatusDao.getRowCount()

    fun clean(expireDate: Long) = batteryStatusDao.deleteLessThanOrEqualToDate(expireDate)

    /**
     * Deletes all rows, whatever their date.
     */
    fun clear() = batteryStatusDao.deleteAll()
}
