/*
 * Holds the algorithm version as a top-level compile-time string constant.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml

const val ALGO_VERSION = "2.0.0"
