package com.norvilix.nyx.RiseHealthKit.droidsleep.models

/**
 * Where an ActivityData record came from. AddedGap marks the filler records of fillActivityGaps.
 */
enum class SourceType {
    Sleep,
    Steps,
    Screen,
    AddedGap
}
