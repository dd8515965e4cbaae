/*
 * Turns Play Services activity transition events into ActivityTransition rows and stores them
 * through ActivityTransitionRepository. Incoming events go through addActivityTransitionEvents,
 * which converts each boot-relative time to wall-clock milliseconds and turns the integer codes
 * into labels before the single-event add inserts the row. Reads, expiry cleanup and full clears
 * go straight to the repository, with logging around each call.
 */
package com.norvilix.nyx.RiseHealthKit.domain.interactors

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition
import com.norvilix.nyx.RiseHealthKit.domain.repositories.ActivityTransitionRepository
import com.norvilix.nyx.RiseHealthKit.domain.usecases.ActivityTransitionUseCases
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ActivityTransitionInteractor @Inject constructor(
  private val activityTransitionRepository: ActivityTransitionRepository,
  private val logger: RiseLogger,
  @ApplicationContext private val context: Context
) : ActivityTransitionUseCases {


  companion object {
    const val TAG = "ActivityTransitionInteractor"
  }

    /**
     * Events are handled one at a time in list order, so each becomes its own insert call.
     */
    override fun addActivityTransitionEvents(events: List<ActivityTransitionEvent>) {
        events.forEach {
            // Example: an event at 5,000,000,000 ns since boot, with the wall clock at 1,000,000
            // ms and uptime at 10,000 ms, gives 5,000 + 1,000,000 − 10,000 = 995,000 ms.
            val timestamp = convertNanoSecondstoUnixTimestamp(it.elapsedRealTimeNanos)
            val activityTypeString = toActivityTypeString(it.activityType)
            val transitionTypeString = toTransitionTypeString(it.transitionType)

            addActivityTransitionEvent(timestamp, activityTypeString, transitionTypeString)
        }
    }

    /**
     * Public entry point that skips conversion, so callers must already pass wall-clock
     * milliseconds and label strings.
     */
    override fun addActivityTransitionEvent(
        timestamp: Long,
        activityType: String,
        transitionType: String
    ) {
        val activityTransition = ActivityTransition(timestamp, activityType, transitionType)

        logger.i("Adding $activityTransition", TAG)

        activityTransitionRepository.insert(activityTransition)
    }

    /**
     * Hands the range straight to the repository; the interactor does no filtering or sorting of
     * its own.
     */
    override fun getActivityTransitions(startDate: Long, endDate: Long): List<ActivityTransition> {
        logger.i(
      "Getting activity transitions from ${LongToDescriptionString(startDate)} to ${
        LongToDescriptionString(endDate)
      }", TAG
        )

        val activityTransitions = activityTransitionRepository.get(startDate, endDate)

        logger.i("Found ${activityTransitions.size} results", TAG)

        return activityTransitions
    }

    /**
     * The removed count is found by counting rows before and after clean, because clean returns
     * nothing here. For example, 120 rows before and 95 after gives 25.
     */
    override fun cleanActivityTransitions(expireDate: Long): Int {
        logger.i("Removing activity transitions on or before ${LongToDescriptionString(expireDate)}", TAG)

        val oldCount = activityTransitionRepository.count()
        activityTransitionRepository.clean(expireDate)
        val newCount = activityTransitionRepository.count()
        val cleaned = oldCount - newCount

        logger.i("Removed $cleaned activity transitions", TAG)

    return cleaned
  }


  override fun clearAllActivityTransitions() {
    logger.i("Removing all activity transitions", TAG)
    activityTransitionRepository.clear()
  }

  /**
   * Only six DetectedActivity codes have their own labels. Any other code, such as ON_FOOT or
   * TILTING, is stored as "UNKNOWN", the same label used for DetectedActivity.UNKNOWN.
   */
  private fun toActivityTypeString(activityType: Int): String {
    return when (activityType) {
      DetectedActivity.IN_VEHICLE -> {
        "IN_VEHICLE"
      }
      DetectedActivity.ON_BICYCLE -> {
        "ON_BICYCLE"
      }
      DetectedActivity.WALKING -> {
        "WALKING"
      }
      DetectedActivity.STILL -> {
        "STILL"
      }
      DetectedActivity.UNKNOWN -> {
        "UNKNOWN"
      }
      DetectedActivity.RUNNING -> {
        "RUNNING"
      }
      else -> {
        "UNKNOWN"
      }
    }
  }

  /**
   * Uses the fully qualified name because the entity class imported as ActivityTransition hides
   * the Play Services class of the same name.
   */
  private fun toTransitionTypeString(transitionType: Int): String {
    return when (transitionType) {
      com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER -> {
        "ENTER"
      }
      com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT -> {
        "EXIT"
      }
      else -> {
        "UNKNOWN"
      }
    }
  }

  // Event times are nanoseconds since boot; shift them onto wall-clock milliseconds
  private fun convertNanoSecondstoUnixTimestamp(nano: Long): Long =
    TimeUnit.NANOSECONDS.toMillis(nano) + System.currentTimeMillis() - SystemClock.elapsedRealtime()
}
