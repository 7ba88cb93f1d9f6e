/*
 * Used as a coroutine cancellation callback: it sets the shared enrollment flag, which ends the
 * capture loop and makes listener callbacks return early, and then detaches the enroll listener.
 */
package com.brilario.palm

import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Stops the enrollment when the waiting coroutine is cancelled.
 */
class EnrollCancellationHandler(
    private val enrollmentComplete: Ref.BooleanRef,
    private val palmVeinManager: PalmVeinManager
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        enrollmentComplete.element = true
        palmVeinManager.unifiedAPI.setEnrollListener(null)
        Timber.d("Enrollment cancelled")
    }
}
