package com.norvilix.nyx.RiseHealthKit.utils

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes only while the continuation is still active; a cancelled or finished one calls
 * onInactive instead of resuming twice.
 */
@Throws(Exception::class)
fun <T> Continuation<T>.safeResume(value: T, onInactive: () -> Unit) {
    if (this is CancellableContinuation<T> && isActive) {
        resumeWith(Result.success(value))
    } else if (this is CancellableContinuation<T>) {
        onInactive()
    } else {
        throw Exception("Must use suspendCancellableCoroutine instead of suspendCoroutine")
    }
}
