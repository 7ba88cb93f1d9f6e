/*
 * Receives the SDK's enrollment callbacks and turns the final one into the result of the suspended
 * enrollment coroutine. On completion it keeps the template on the palm vein manager, stores it
 * through insertPalm and resumes with the token that insertPalm returns. Completion and failure
 * both set the shared flag, which also stops the capture loop, and both detach the listener. Each
 * returns at once if the flag is already set, so it yields to an earlier timeout, failure or
 * cancellation.
 */
package com.brilario.palm

import com.brilario.benchmark.MetricsTracker
import com.solderex.palmvein.bean.EnrollResult
import com.solderex.palmvein.bean.UnifiedMsg
import com.solderex.palmvein.callback.PalmEnroll
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Handles callbacks from the Solderex SDK during palm enrollment.
 */
@Suppress("DEPRECATION")
class PalmEnrollListener(
    private val enrollmentComplete: Ref.BooleanRef,
    private val palmVeinManager: PalmVeinManager,
    private val continuation: CancellableContinuation<Result<String>>,
    private val preGeneratedPalmToken: String?,
    private val onEnrollmentProgress: (currentStep: Int, totalSteps: Int) -> Unit
) : PalmEnroll {
    override fun enrollComplete(enrollResult: EnrollResult) {
        if (enrollmentComplete.element) return
        enrollmentComplete.element = true
        palmVeinManager.unifiedAPI.setEnrollListener(null)

        try {
            // A null template ends enrollment with a failure. The flag is already set, so the
            // capture loop stops and no template is stored.
            val convertedTemplate = enrollResult.tmpl
            if (convertedTemplate == null) {
                continuation.resume(Result.failure(Exception("Template is null")))
                return
            }
            // Store converted template for identification testing
            palmVeinManager.lastEnrolledTemplate = convertedTemplate

            MetricsTracker.beginSpan("insertPalm")
            // With a pre-generated token, that token is passed to insertPalm. In both branches the
            // token the coroutine resumes with is the one read from insertResult.data.
            val insertResult = if (preGeneratedPalmToken != null) {
                // A null insert result makes the !! operator throw. The catch below turns that
                // into a failure result.
                palmVeinManager.unifiedAPI.insertPalm(convertedTemplate, preGeneratedPalmToken)!!
            } else {
                palmVeinManager.unifiedAPI.insertPalm(convertedTemplate)!!
            }
            MetricsTracker.endSpan("insertPalm")

            if (insertResult.resultCode == 0) {
                val palmToken = insertResult.data
                if (palmToken != null) {
                    Timber.d("Registration successful, palm token: $palmToken")
                    continuation.resume(Result.success(palmToken))
                } else {
                    continuation.resume(Result.failure(Exception("Palm token is null")))
                }
            } else {
                Timber.e("Failed to insert template: ${insertResult.messageTip}")
                continuation.resume(Result.failure(Exception(insertResult.messageTip ?: "Failed to store template")))
            }
        } catch (exception: Exception) {
            // The flag was set before the try block, so this path resumes once and no other
            // callback here can resume again.
            Timber.e(exception, "Exception in enrollComplete")
            continuation.resume(Result.failure(exception))
        }
    }

    override fun enrollFail(enrollFailMsg: UnifiedMsg<String>) {
        if (enrollmentComplete.element) return
        enrollmentComplete.element = true
        palmVeinManager.unifiedAPI.setEnrollListener(null)

        Timber.e("Enrollment failed: ${enrollFailMsg.messageTip}")
        continuation.resume(Result.failure(Exception(enrollFailMsg.messageTip ?: "Enrollment failed")))
    }

    override fun enrollTimes(enrollmentCount: Int, currentTime: Int) {
        // The total is always reported as 10, and the SDK's currentTime argument is not passed on.
        onEnrollmentProgress(enrollmentCount, 10)
        Timber.d("Enrollment progress: $enrollmentCount/10")
    }

    override fun enrollTips(tip: String) {
        Timber.d("Enrollment tip: $tip")
    }
}
