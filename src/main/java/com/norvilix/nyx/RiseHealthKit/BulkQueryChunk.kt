/*
 * Bundles a batch of BulkQuery objects with request-wide metadata such as build, version, source,
 * person id, token, timezone name and UTC offset. Every metadata field is nullable.
 */
package com.norvilix.nyx.RiseHealthKit

class BulkQueryChunk(
    val bulkQueries: List<BulkQuery>,
    val build: String?,
    val isBackground: Boolean?,
    val jwtToken: String?,
    val personId: String?,
    val source: String?,
    val tz: String?,
    val utcOffset: Int?,
    val version: String?
) {
    /**
     * A non-null jwtToken prints as "<hidden>" and a null one prints as "null", so the token text
     * never appears in this string.
     */
    override fun toString(): String {
        return "BulkQueryChunk [" +
               "bulkQueries: " +
               "${bulkQueries}" + ", build: " +
               "${build}" + ", isBackground: " +
               "${isBackground}" + ", jwtToken: " +
               "${jwtToken?.let { "<hidden>" }}" + ", personId: " +
               "${personId}" + ", source: " +
               "${source}" + ", tz: " +
               "${tz}" + ", utcOffset: " +
               "${utcOffset}" + ", version: " +
               "${version}" + "]"
    }
}
