/*
 * Stores and reads sleep segments through the repository, logging each step, and moves segments
 * out of a legacy text file. Sleep API events are split into start time, end time and status and
 * inserted one at a time, while queries log the size of the list the repository returns and pass
 * it on unchanged. Cleaning reports how many rows were removed by comparing counts taken before
 * and after the repository's clean call. Migration reads one JSON object per line from the app's
 * files directory, keeps the lines that parse, inserts them as one batch and then deletes the
 * file.
 */
package com.norvilix.nyx.RiseHealthKit.domain.interactors

import android.content.Context

import com.google.android.gms.location.SleepSegmentEvent
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepSegment
import com.norvilix.nyx.RiseHealthKit.domain.repositories.SleepSegmentRepository
import com.norvilix.nyx.RiseHealthKit.domain.usecases.SleepSegmentUseCases
import com.norvilix.nyx.utilities.RiseLogger

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject

/**
 * Interactor that handles saving and reading sleep segments
 */
class SleepSegmentInteractor @Inject constructor(
    private val sleepSegmentRepository: SleepSegmentRepository,
    private val logger: RiseLogger,
    @ApplicationContext private val context: Context
) : SleepSegmentUseCases {

    companion object {
        const val TAG = "SleepSegmentInteractor"
    }

    /**
     * Each event becomes its own insert, so an empty list stores nothing and an exception from one
     * insert stops the loop with earlier events already stored.
     */
    override fun addSleepSegments(segments: List<SleepSegmentEvent>) {
        for (segment in segments) {
            addSleepSegment(segment.startTimeMillis, segment.endTimeMillis, segment.status)
        }
    }

    override fun addSleepSegment(startTimestamp: Long, endTimestamp: Long, status: Int) {
        val sleepSegment = SleepSegment(startTimestamp, endTimestamp, status)
        logger.i("Adding $sleepSegment", TAG)
        sleepSegmentRepository.insert(sleepSegment)
    }

    override fun getSleepSegments(): List<SleepSegment> {
        logger.i("Getting all user sleep segments", TAG)
        val segments = sleepSegmentRepository.get()
        logger.i("Found ${segments.count()} results", TAG)
        return segments
    }

    override fun getSleepSegmentsBetween(startDate: Long, endDate: Long): List<SleepSegment> {
        logger.i(
            "Getting user sleep segments from ${LongToDescriptionString(startDate)} to ${
                LongToDescriptionString(
                    endDate
                )
            }", TAG
        )
        val segments = sleepSegmentRepository.get(startDate, endDate)
        logger.i("Found ${segments.count()} results", TAG)
        return segments
    }

    override fun cleanSleepSegments(expireDate: Long): Int {
        logger.i("Removing sleep segment on or before ${LongToDescriptionString(expireDate)}", TAG)
        // The count is taken before cleaning so that the number removed can be derived afterwards.
        val itemCount = sleepSegmentRepository.count()

        sleepSegmentRepository.clean(expireDate)

        // For example, 120 rows before the clean and 95 after give a return value of 25.
        val deleted = itemCount - sleepSegmentRepository.count()
        logger.i("Removed $deleted sleep segment", TAG)
        return deleted
    }

    override fun clearAllSleepSegments() {
        logger.i("Removing all user sleep segment", TAG)
        sleepSegmentRepository.clear()
    }

    @Suppress("TooGenericExceptionCaught")
    override fun migrateSleepSegmentsFromTxtFile() {
        // Any exception, from reading the file or from the batch insert, is logged and swallowed.
        // If it is thrown before the file is deleted, the file stays in place and a later call
        // will read it again.
        try {
            val fileName = "android_sleep_api_segments.txt"
            val file = File(context.filesDir, fileName)
            val userSleepSegments = arrayListOf<SleepSegment>()
            if (file.exists()) {
                // The whole file is parsed before anything is inserted, so the repository sees one
                // batch and not one call per line.
                file.forEachLine { line ->
                    val sleepSegment = parseSleepSegmentModel(line, logger)
                    logger.i("Getting user sleep segment: $sleepSegment", TAG)
                    if (sleepSegment != null) {
                        userSleepSegments.add(sleepSegment)
                    }
                }
                // When the file is empty or no line parses, the insert is skipped but the file is
                // still deleted below.
                if (userSleepSegments.isNotEmpty()) {
                    logger.i("Migrating ${userSleepSegments.size} sleep segments from text file", TAG)
                    sleepSegmentRepository.insertAll(userSleepSegments)
                }

                // The file has been migrated so delete it
                file.delete()
            }
        } catch (e: Exception) {
            logger.e("Error migrating sleep segments from text file", e, TAG)
        }
    }

    private fun parseSleepSegmentModel(line: String, logger: RiseLogger): SleepSegment? {
        val gson = Gson()

        // Empty lines give null without calling Gson. Only JsonSyntaxException is caught here, so
        // any other parsing error reaches the catch in the migration and stops it.
        return if (line.isNotEmpty()) {
            try {
                gson.fromJson(line, SleepSegment::class.java)
            } catch (e: JsonSyntaxException) {
                logger.e("Unable to parse JSON line", e, TAG)
                null
            }
        } else {
            null
        }
    }
}
