package com.norvilix.nyx.widget

import android.content.Context
import android.content.SharedPreferences

import com.norvilix.nyx.RiseHealthKit.SoftSleepManager
import com.norvilix.nyx.utilities.ExponentialBackoff
import com.norvilix.nyx.utilities.RiseLogger
import com.norvilix.nyx.utilities.SharedPrefsUtil
import com.norvilix.nyx.widget.models.CircadianCurve
import com.norvilix.nyx.widget.models.dateStringInTimeZone

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.Date

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WidgetSoftSleepManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sharedPrefsUtil: SharedPrefsUtil,
    private val sharedPreferences: SharedPreferences,
    val logger: RiseLogger,
    private val softSleepManager: SoftSleepManager
) {

    private val backoff = ExponentialBackoff(
        "widget_softsleep",
        5,
        sharedPrefsUtil
    )

    /**
     * Returns false when nothing is stored under "latest_curve", so the first run always fetches.
     * A stored curve counts only if it is dated today and has at least one zone, or if the current
     * time is past its bedtime window.
     */
    private fun hasCurveForToday(): Boolean {
        val curve = sharedPrefsUtil.readObject("latest_curve", CircadianCurve::class.java)
            ?: return false

        // no need to populate again if we already have a curve for today
        if (curve.sleepDate == dateStringInTimeZone(Date()) && curve.zones.isNotEmpty()) {
            return true
        }

        // the stored curve also counts while we're past its bedtime window
        if (curve.isAfterBedtimeWindow(Date())) {
            return true
        }

        return false
    }

    private fun isInBackoffPeriod(): Boolean {
        val now = Date()

        // don't attempt if we're still in a backoff period; the backoff date
        // is treated as ending 5 seconds early
        val backoffDate = backoff.currentBackoffDate()
        // Example: a backoff date of 12:00:10 lets attempts resume from 12:00:05.
        return now.time < backoffDate.time - 5000
    }

    /**
     * Refreshes the soft sleep data by calling the softSleepManager and updating the shared preferences.
     * Returns `true` if any changes or updates were made, `false` otherwise.
     */
    suspend fun refreshSoftSleep(isBackground: Boolean): Boolean {

        // The stored-curve check runs before the backoff check, so a current curve returns early
        // without consulting the backoff at all.
        if (hasCurveForToday()) {
            logger.d("WidgetSoftSleepManager (refreshSoftSleep) already has curve for today")
            return false // we already have one for today
        }

        if (isInBackoffPeriod()) {
            logger.i("WidgetSoftSleepManager (refreshSoftSleep) previous widget error with ${backoff.previousAttempts()} attempts, backing off until ${backoff.currentBackoffDate()}")
            return false
        }

        // Either value is null when absent and is passed on unchanged.
        val personId = sharedPreferences.getString("Nyx:PersonId", null)
        val jwtToken = sharedPreferences.getString("Nyx:JWTToken", null)
        val dailyDerivedData = softSleepManager.getSoftSleepForWidget(
            personId = personId,
            jwtToken = jwtToken,
            isBackground = isBackground
        )

        // On failure nothing is written, so the previously stored curve, debt and need stay in
        // place.
        if (dailyDerivedData == null) {
            logger.e("WidgetSoftSleepManager (refreshSoftSleep) getSoftSleepForWidget error")
            backoff.recordFailure()
            return false
        }

        logger.i("WidgetSoftSleepManager (refreshSoftSleep) getSoftSleepForWidget SoftSleep refresh successful")
        // Storing the curve here is what lets the next call's today check return early.
        sharedPrefsUtil.writeObject("latest_curve", dailyDerivedData.circadianCurve)
        sharedPrefsUtil.writeObject("sleep_debt", dailyDerivedData.sleepDebt)
        sharedPrefsUtil.writeObject("sleep_need", dailyDerivedData.sleepNeed)
        backoff.reset()

        return true
    }
}
