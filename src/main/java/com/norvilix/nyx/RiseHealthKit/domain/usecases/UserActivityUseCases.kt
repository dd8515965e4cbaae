/*
 * Contract for user activity rows. Types are recorded with or without a date, read in full or by
 * range, aged out or wiped, or imported from a text file.
 */
package com.norvilix.nyx.RiseHealthKit.domain.usecases

import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

interface UserActivityUseCases {
    fun addUserActivity(type: String)
    fun addUserActivity(date: Long, type: String)
    fun getUserActivity(): List<UserActivity>
    fun getUserActivityBetween(startDate: Long, endDate: Long): List<UserActivity>
    fun cleanUserActivity(expireDate: Long): Int
    fun clearAllUserActivity()
    fun migrateUserActivityFromTxtFile()
}
