/*
 * Stores and reads user activity records through the repository and moves records out of a legacy
 * text file. New records are timestamped in epoch milliseconds, either with the caller's value or
 * with the current time. Queries log the size of the list the repository returns and pass it on
 * unchanged. Cleaning returns the drop in the row count across the repository's clean call.
 * Migration parses one JSON object per line from the app's files directory, inserts the parsed
 * records as one batch and deletes the file.
 */
package com.norvilix.nyx.RiseHealthKit.domain.interactors

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity
import com.norvilix.nyx.RiseHealthKit.domain.repositories.UserActivityRepository
import com.norvilix.nyx.RiseHealthKit.domain.usecases.UserActivityUseCases
import com.norvilix.nyx.utilities.RiseLogger

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.time.ZonedDateTime

import javax.inject.Inject

/**
 * Interactor that handles saving and reading user activity
 */
class UserActivityInteractor @Inject constructor(
    private val userActivityRepository: UserActivityRepository,
    private val logger: RiseLogger,
    @ApplicationContext private val context: Context
) : UserActivityUseCases {

    companion object {
        const val TAG = "UserActivityInteractor"
    }

    override fun addUserActivity(type: String) {
        // Epoch seconds times 1000 gives milliseconds at whole-second precision, so epoch second
        // 1,700,000,000 is stored as 1,700,000,000,000.
        addUserActivity(ZonedDateTime.now().toEpochSecond() * 1000, type)
    }

    override fun addUserActivity(date: Long, type: String) {
        val userActivity = UserActivity(date, type)
        // Unlike the other methods, inserting a record writes nothing to the log.
        userActivityRepository.insert(userActivity)
    }

    override fun getUserActivity(): List<UserActivity> {
        logger.i("Getting all user activities", TAG)
        val activities = userActivityRepository.get()
        logger.i("Found ${activities.count()} results", TAG)
        return activities
    }

    override fun getUserActivityBetween(startDate: Long, endDate: Long): List<UserActivity> {
        logger.i(
            "Getting user activities from ${LongToDescriptionString(startDate)} to ${
                LongToDescriptionString(
                    endDate
                )
            }", TAG
        )
        val activities = userActivityRepository.get(startDate, endDate)
        logger.i("Found ${activities.count()} results", TAG)
        return activities
    }

    override fun cleanUserActivity(expireDate: Long): Int {
        logger.i("Removing user activities on or before ${LongToDescriptionString(expireDate)}", TAG)
        val itemCount = userActivityRepository.count()

        userActivityRepository.clean(expireDate)

        // The removed count is the difference of two counts. For example, 40 rows before and 31
        // after return 9.
        val deleted = itemCount - userActivityRepository.count()
        logger.i("Removed $deleted activities", TAG)
        return deleted
    }

    override fun clearAllUserActivity() {
        logger.i("Removing all user activities", TAG)
        userActivityRepository.clear()
    }

    @Suppress("TooGenericExceptionCaught")
    override fun migrateUserActivityFromTxtFile() {
        // Exceptions from reading or inserting are logged and not rethrown. A failure before the
        // delete leaves the file in place, so it can be migrated again later.
        try {
            val fileName = "user_activity.txt"
            val file = File(context.filesDir, fileName)
            val userActivities = arrayListOf<UserActivity>()

            if (file.exists()) {
                file.forEachLine { line ->
                    val userActivity = parseUserActivityModel(line, logger)
                    logger.i("Getting user sleep segment: $userActivity", TAG)
                    if (userActivity != null) {
                        userActivities.add(userActivity)
                    }
                }
                // If no line parses, nothing is inserted, but the file is still deleted.
                if (userActivities.isNotEmpty()) {
                    logger.i("Migrating ${userActivities.size} sleep segments from text file", TAG)
                    userActivityRepository.insertAll(userActivities)
                }

                // The file has been migrated so delete it
                file.delete()
            }
        } catch (e: Exception) {
            logger.e("Error migrating sleep segments from text file", e, TAG)
        }
    }

    private fun parseUserActivityModel(line: String, logger: RiseLogger): UserActivity? {
        val gson = Gson()

        // Empty lines become null without parsing. Only JSON syntax errors are caught here, and
        // any other exception ends the migration through the outer catch.
        return if (line.isNotEmpty()) {
            try {
                gson.fromJson(line, UserActivity::class.java)
            } catch (e: JsonSyntaxException) {
                logger.e("Unable to parse JSON line", e, TAG)
                null
            }
        } else {
            null
        }
    }
}
