/*
 * Turns stored UserActivity rows into ApplicationUsageEvent values holding the date as text from
 * LongToDateTimeString and the unchanged type, and the list overload maps every row through the
 * single-row overload.
 */
package com.norvilix.nyx.RiseHealthKit

import com.norvilix.nyx.RiseHealthKit.data.entities.UserActivity

class ApplicationUsageEvent(
    val usageDate: String,
    val type: String,
) {
    override fun toString(): String {
        return "ApplicationUsageEvent [usageDate=" + usageDate + ", type=" + type + "]"
    }

    companion object Factory {
        fun map(userActivities: List<UserActivity>): List<ApplicationUsageEvent> {
            var transformed = listOf<ApplicationUsageEvent>()
            userActivities.forEach {
                // Each addition creates a new list, so output order matches the input and an empty
                // input returns an empty list.
                transformed = transformed + map(it)
            }
            return transformed
        }

        fun map(userActivity: UserActivity): ApplicationUsageEvent {
            return ApplicationUsageEvent(
                LongToDateTimeString(userActivity.date),
                userActivity.type
            )
        }
    }
}
