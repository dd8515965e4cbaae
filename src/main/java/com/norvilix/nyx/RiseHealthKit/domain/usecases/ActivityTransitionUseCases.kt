/*
 * Contract for stored activity transitions. Events arrive as a Play services batch or as one
 * timestamped record with string names. Stored rows are read by range, aged out or wiped.
 */
package com.norvilix.nyx.RiseHealthKit.domain.usecases

import com.google.android.gms.location.ActivityTransitionEvent
import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition

interface ActivityTransitionUseCases {
    fun addActivityTransitionEvents(events: List<ActivityTransitionEvent>)
    fun addActivityTransitionEvent(timestamp: Long, activityType: String, transitionType: String)
    fun getActivityTransitions(startDate: Long, endDate: Long): List<ActivityTransition>
    fun cleanActivityTransitions(expireDate: Long): Int
    fun clearAllActivityTransitions()
}
