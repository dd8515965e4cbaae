/*
 * Defines a Room table of user activities keyed by the pair of date and type, so each date and
 * type combination can appear only once. It also converts rows into React Native bridge maps and
 * arrays, passing the date through LongToDescriptionString rather than sending the raw number.
 */
package com.norvilix.nyx.RiseHealthKit.data.entities

import androidx.room.Entity
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.norvilix.nyx.RiseHealthKit.LongToDescriptionString

/**
 * Composite key: two rows with the same date but different types can both be stored.
 */
@Entity(tableName = "user_activity", primaryKeys = ["date", "type"])
data class UserActivity(
    val date: Long, // Unix time
    val type: String
) {

    companion object Factory {
        /**
         * Keeps the input order, pushing one map per activity; an empty list gives an empty array.
         */
        fun toNativeArray(userActivities: List<UserActivity>): WritableNativeArray {
            val array = WritableNativeArray()
            userActivities.forEach {
                array.pushMap(it.toNativeMap())
            }
            return array
        }
    }

    /**
     * Only the type is copied unchanged; the date becomes the LongToDescriptionString result.
     */
    fun toNativeMap(): WritableNativeMap {
        val map = WritableNativeMap()

        map.putString("date", LongToDescriptionString(date))
        map.putString("type", type)

        return map
    }

    override fun toString(): String {
        return "UserActivity [date=${LongToDescriptionString(date)}, type=$type]"
    }
}
