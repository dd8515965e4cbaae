/*
 * Stores sleep classification samples through SleepClassificationRepository and offers range
 * queries, expiry cleanup and full clears. It also imports samples from a JSON-lines text file in
 * the app's files directory and then deletes that file. Play Services events and the file import
 * both become SleepClassification rows; events go through the single-item add, while the file
 * import uses one bulk insertAll.
 */
package com.norvilix.nyx.RiseHealthKit.domain.interactors

import android.content.Context
import com.google.android.gms.location.SleepClassifyEvent
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.data.entities.SleepClassification
import com.norvilix.nyx.RiseHealthKit.domain.repositories.SleepClassificationRepository
import com.norvilix.nyx.RiseHealthKit.domain.usecases.SleepClassificationUseCases
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

class SleepClassificationInteractor @Inject constructor(
  private val sleepClassificationRepository: SleepClassificationRepository,
  private val logger: RiseLogger,
  @ApplicationContext private val context: Context
) : SleepClassificationUseCases {


  companion object {
    const val TAG = "SleepClassificationInteractor"
  }

    override fun addSleepClassifications(classifications: List<SleepClassifyEvent>) {
        classifications.forEach {
            // timestampMillis is already in wall-clock milliseconds, so unlike activity
            // transitions no boot-time shift is applied.
            addSleepClassification(it.timestampMillis, it.confidence, it.motion, it.light)
        }
    }

    override fun addSleepClassification(
        timestamp: Long,
        confidence: Int,
        motion: Int,
        light: Int
    ) {
        val sleepClassification =
            SleepClassification(timestamp, confidence, motion, light)

        logger.i("Adding $sleepClassification", TAG)

        sleepClassificationRepository.insert(sleepClassification)
    }

    override fun getSleepClassifications(startDate: Long, endDate: Long): List<SleepClassification> {
        logger.i(
      "Getting user sleep classifications from ${LongToDescriptionString(startDate)} to ${
        LongToDescriptionString(endDate)
      }", TAG
        )

        val sleepClassifications = sleepClassificationRepository.get(startDate, endDate)

        logger.i("Found ${sleepClassifications.size} results", TAG)

        return sleepClassifications
    }

    override fun cleanSleepClassifications(expireDate: Long): Int {
        logger.i(
            "Removing sleep classifications on or before ${
                LongToDescriptionString(
                    expireDate
                )
            }", TAG
        )

        // The removed count comes from the row count before and after clean, for example 200
        // before and 150 after gives 50.
        val oldCount = sleepClassificationRepository.count()
        sleepClassificationRepository.clean(expireDate)
        val newCount = sleepClassificationRepository.count()
        val cleaned = oldCount - newCount

        logger.i("Removed $cleaned sleep classification", TAG)

    return cleaned
  }

  override fun clearAllSleepClassifications() {
    logger.i("Removing all user sleep classifications", TAG)
    sleepClassificationRepository.clear()
  }

    /**
     * Reads the whole file into memory before any insert, so an unreadable file or a failing read
     * inserts nothing. Any exception is caught and logged, and it also skips the delete, so the
     * file stays in place and a later call can try again.
     */
    override fun migrateSleepClassificationsFromTxtFile() {
        try {
            val file = File(context.filesDir, "android_sleep_api_classifications.txt")
            val classifications = mutableListOf<SleepClassification>()

            if (file.exists()) {
                file.forEachLine { line ->
                    val sleepClassification = parseSleepClassificationModel(line, logger)
                    // This log line runs for every line, including those that parsed to null.
                    logger.i("Getting user sleep classification: $sleepClassification", TAG)
                    // Lines that are empty or fail to parse give null and are left out of the
                    // import.
                    sleepClassification?.run {
                        classifications.add(sleepClassification)
                    }
                }

                // The file is deleted once it has been read and any rows inserted, even when no
                // line parsed, so a file of only bad lines is discarded.
                if (classifications.isNotEmpty()) {
                    logger.i("Migrating ${classifications.size} sleep classifications from text file", TAG)

                    sleepClassificationRepository.insertAll(classifications)
                }

                //delete the text file
                file.delete()
            }
        } catch (e: Exception) {
            logger.e("Error migrating sleep classifications from text file", e, TAG)
        }
    }

    /**
     * Builds a new Gson each time, so it is created once per line of the file.
     */
    private fun parseSleepClassificationModel(
        json: String,
        logger: RiseLogger
    ): SleepClassification? {
        val gson = Gson()

        // An empty line skips parsing and returns null without logging.
        if (json.isNotEmpty()) {
            try {
                // Only JsonSyntaxException is caught here; other parse exceptions propagate to the
                // catch in migrateSleepClassificationsFromTxtFile and stop the import.
                return gson.fromJson(json, SleepClassification::class.java)
            } catch (exception: JsonSyntaxException) {
                logger.e("Unable to parse JSON line", exception, TAG)
            }
        }

        return null
    }
}
