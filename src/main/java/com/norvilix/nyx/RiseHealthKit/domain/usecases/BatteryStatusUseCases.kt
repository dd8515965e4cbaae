/*
 * Contract for battery readings. Single events are added, read by range or as the latest
 * (nullable) reading, aged out or wiped.
 */
package com.norvilix.nyx.RiseHealthKit.domain.usecases

import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus

interface BatteryStatusUseCases {
    fun addBatteryStatusEvent(timestamp: Long, batteryState: String, batteryLevel: Float)
    fun getBatteryStatuses(startDate: Long, endDate: Long): List<BatteryStatus>
    fun getMostRecentBatteryStatus(): BatteryStatus?
    fun cleanBatteryStatuses(expireDate: Long): Int
    fun clearAllBatteryStatuses()
}
