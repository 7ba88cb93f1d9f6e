/*
 * Runs a blocking loop that polls the palm sensor, crops the ROI and submits each crop to the
 * SDK's callback-based identifyFeature call. The first answer becomes the result of a suspended
 * coroutine. The loop and the SDK's listener share a Ref.BooleanRef, and markComplete sets it
 * under that object's lock so that only one of them resumes the continuation. A match resumes with
 * the palm token and a non-match with a successful null. Running out of captures, or an exception
 * in the loop, resumes with a failure. Hand-position feedback is pushed on every pass.
 */
package com.brilario.palm

import com.brilario.benchmark.MetricsTracker
import com.solderex.palmvein.callback.IdentifyListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Background capture loop for palm identification.
 * Captures images until a palm is identified or the capture limit is reached.
 */
class IdentifyPalmCaptureTask(
    private val identificationComplete: Ref.BooleanRef,
    private val palmVeinManager: PalmVeinManager,
    private val sensorFeedback: SensorFeedbackListener?,
    private val continuation: CancellableContinuation<Result<String?>>
) : Runnable {
    override fun run() {
        var captureCount = 0
        // A pass with no submitted frame sleeps 100 ms and a pass that submits one sleeps 600 ms.
        // So 60 passes take between about 6 and 36 seconds, plus SDK time.
        val maximumCaptureCount = 60
        // Counts ROI failures in a row. It resets when an ROI result has code 0 and selects
        // TOO_FAR once it exceeds five.
        var consecutiveRoiFailureCount = 0

        try {
            // This check reads the flag without the lock. Claiming the outcome always goes through
            // markComplete.
            while (!identificationComplete.element && captureCount < maximumCaptureCount) {
                captureCount++

                // Step 1: Capture image from sensor
                MetricsTracker.beginSpan("captureImage")
                val captureResult = palmVeinManager.unifiedAPI.captureImageEx()
                MetricsTracker.endSpan("captureImage")

                // Code -1031 is treated as no palm yet, 0 as a usable frame, and any other code as
                // a capture error reported as too close.
                when (captureResult.resultCode) {
                    -1031 -> {
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                handPresent = false,
                                roiDetected = false,
                                qualityGood = false,
                                message = "Place your hand above the sensor",
                                distanceState = DistanceState.UNKNOWN
                            )
                        )
                    }
                    0 -> {
                        val vendorImage = captureResult.data?.image
                        // A successful capture without an image does nothing on this pass, but the
                        // pass still counts toward the limit.
                        if (vendorImage != null) {
                            // Step 2: Detect ROI
                            MetricsTracker.beginSpan("detectRoi")
                            val roiResult = palmVeinManager.unifiedAPI.detectRoi(vendorImage)
                            MetricsTracker.endSpan("detectRoi")
                            if (roiResult.resultCode == 0) {
                                val roiImage = roiResult.data?.imageRoi
                                // The counter resets even if the cropped image turns out to be
                                // null, and then nothing is submitted on this pass.
                                consecutiveRoiFailureCount = 0
                                if (roiImage != null) {
                                    // Step 3: Send for identification
                                    sensorFeedback?.onSensorStatus(
                                        SensorStatus(
                                            handPresent = true,
                                            roiDetected = true,
                                            qualityGood = true,
                                            message = "Perfect! Hold steady...",
                                            distanceState = DistanceState.OPTIMAL
                                        )
                                    )

                                    MetricsTracker.beginSpan("identifyFeature")
                                    // The answer comes through the listener, and the loop waits
                                    // for it only during the 500 ms sleep below. So later passes
                                    // can submit more frames before the first answer arrives, and
                                    // only the first answer to claim the flag counts.
                                    palmVeinManager.unifiedAPI.identifyFeature(
                                        roiImage,
                                        object : IdentifyListener {
                                            override fun identifyResult(resultCode: Int, resultMsg: String?, palmToken: String?) {
                                                // Ending the span inside the callback makes it
                                                // measure the time until the SDK answers, not just
                                                // the time until identifyFeature returns.
                                                MetricsTracker.endSpan("identifyFeature")
                                                // An answer that arrives after another answer, after
                                                // the timeout, or after an exception has claimed the
                                                // flag returns here without lighting an LED or
                                                // resuming.
                                                if (!markComplete()) return

                                                if (resultCode == 0) {
                                                    Timber.d("Identification successful: $palmToken")
                                                    // Light LED 2 for one second on a match
                                                    palmVeinManager.unifiedAPI.lightLed(2, 1000)
                                                    continuation.resume(Result.success(palmToken))
                                                } else {
                                                    Timber.d("Identification failed: $resultMsg")
                                                    // Light LED 1 for one second when there is no match
                                                    palmVeinManager.unifiedAPI.lightLed(1, 1000)
                                                    // A non-match is a success carrying null, so callers
                                                    // can tell it apart from timeouts and exceptions,
                                                    // which come back as failures.
                                                    continuation.resume(Result.success(null))
                                                }
                                            }
                                        }
                                    )

                                    // Gives the callback time to answer. If it has, the break
                                    // skips the 100 ms sleep at the end of the pass.
                                    Thread.sleep(500)
                                    if (identificationComplete.element) break
                                }
                            } else {
                                consecutiveRoiFailureCount++
                                val roiState = if (consecutiveRoiFailureCount > 5) DistanceState.TOO_FAR else DistanceState.TOO_CLOSE
                                sensorFeedback?.onSensorStatus(
                                    SensorStatus(
                                        handPresent = true,
                                        roiDetected = false,
                                        qualityGood = false,
                                        message = "Adjust hand position - center your palm",
                                        distanceState = roiState
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                handPresent = false,
                                roiDetected = false,
                                qualityGood = false,
                                message = "Move hand slightly away from sensor",
                                distanceState = DistanceState.TOO_CLOSE
                            )
                        )
                    }
                }

                // Passes that submitted no frame wait only 100 ms, so the sensor is polled faster
                // while no hand is in place.
                Thread.sleep(100)
            }

            // Returns false when a callback has already delivered the answer, so leaving the loop
            // after a result does not also report a timeout.
            if (markComplete()) {
                continuation.resume(Result.failure(Exception("Identification timeout")))
            }
        } catch (exception: Exception) {
            // If the callback has already claimed the outcome, the exception is neither logged nor
            // reported, because the continuation has been resumed.
            if (markComplete()) {
                Timber.e(exception, "Exception during identification")
                continuation.resume(Result.failure(exception))
            }
        }
    }

    /**
     * Sets the shared flag under its lock, so the SDK's callback thread and the capture loop
     * cannot both claim the outcome. True only for the caller that found it unset.
     */
    private fun markComplete(): Boolean = synchronized(identificationComplete) {
        val first = !identificationComplete.element
        identificationComplete.element = true
        first
    }
}
