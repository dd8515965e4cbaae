package com.norvilix.nyx.RiseHealthKit

/**
 * A motion-activity event of the payloads. Android sends none, so the list is always empty.
 */
class MotionActivityEvent
