package com.norvilix.nyx.RiseHealthKit

/**
 * Outcome of a Health Connect permission request.
 */
enum class PermissionResponse {
    Granted,
    Denied
}
