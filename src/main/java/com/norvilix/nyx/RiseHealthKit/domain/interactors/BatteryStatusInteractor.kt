/*
 * Records battery state and level samples through BatteryStatusRepository and serves them back by
 * time range or as the latest sample. Each call builds or fetches rows and logs around the
 * repository call. Cleanup works out how many rows it removed from row counts taken before and
 * after the repository deletes them.
 */
package com.norvilix.nyx.RiseHealthKit.domain.interactors

import android.content.Context
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString
import com.norvilix.nyx.RiseHealthKit.data.entities.BatteryStatus
import com.norvilix.nyx.RiseHealthKit.domain.repositories.BatteryStatusRepository
import com.norvilix.nyx.RiseHealthKit.domain.usecases.BatteryStatusUseCases
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class BatteryStatusInteractor @Inject constructor(
  private val batteryStatusRepository: BatteryStatusRepository,
  private val logger: RiseLogger,
  @ApplicationContext private val context: Context
) : BatteryStatusUseCases {

  companion object {
    const val TAG = "BatteryStatusInteractor"
  }

  /**
   * The timestamp is stored exactly as given, with no unit conversion.
   */
  override fun addBatteryStatusEvent(timestamp: Long, batteryState: String, batteryLevel: Float) {
    val batteryStatus = BatteryStatus(
      timestamp,
      batteryState,
      batteryLevel
    )

    logger.i("Adding $batteryStatus", TAG)

    batteryStatusRepository.insert(batteryStatus)
  }

  override fun getBatteryStatuses(startDate: Long, endDate: Long): List<BatteryStatus> {
    logger.i(
      "Getting battery status from ${LongToDescriptionString(startDate)} to ${
        LongToDescriptionString(endDate)
      }", TAG
    )

    val batteryStatuses = batteryStatusRepository.get(startDate, endDate)

    logger.i("Found ${batteryStatuses.size} results", TAG)

    return batteryStatuses
  }

  /**
   * Returns null when the repository has no sample; this call is not logged.
   */
  override fun getMostRecentBatteryStatus(): BatteryStatus? = batteryStatusRepository.getMostRecent()

  /**
   * The result is oldCount − newCount. For example, 40 rows before and 31 after gives 9.
   */
  override fun cleanBatteryStatuses(expireDate: Long): Int {
    logger.i("Removing battery statuses on or before ${LongToDescriptionString(expireDate)}", TAG)

    val oldCount = batteryStatusRepository.count()
    batteryStatusRepository.clean(expireDate)
    val newCount = batteryStatusRepository.count()
    val cleaned = oldCount - newCount

    logger.i("Removed $cleaned battery statuses", TAG)

    return cleaned
  }

  override fun clearAllBatteryStatuses() {
    logger.i("Removing all battery statuses", TAG)
    batteryStatusRepository.clear()
  }
}
