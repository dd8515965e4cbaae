package com.norvilix.nyx.RiseHealthKit

/**
 * A HealthKit sleep sample. Android has none, so payloads always send an empty list.
 */
class SleepActivity
