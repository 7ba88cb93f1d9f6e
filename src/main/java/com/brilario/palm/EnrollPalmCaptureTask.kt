/*
 * Runs a blocking capture loop for a background thread that polls the palm sensor, crops the ROI
 * and passes each crop, with its source image, to the SDK's enroll call. It shares a
 * Ref.BooleanRef with PalmEnrollListener and EnrollCancellationHandler, and whichever of them sets
 * it first ends the loop. The loop never resumes the continuation with success, because the
 * template and token arrive through the listener's enrollComplete callback. After each capture it
 * pushes hand-position feedback. If the flag is still unset when captures run out or an exception
 * escapes, the task sets it, detaches the listener and resumes with a failure.
 */
package com.brilario.palm

import com.brilario.benchmark.MetricsTracker
import com.solderex.palmvein.bean.EnrollPicture
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Background capture loop for palm enrollment.
 * Continuously captures images from the sensor, detects ROI,
 * and sends them to the SDK until enrollment completes or times out.
 */
class EnrollPalmCaptureTask(
    private val enrollmentComplete: Ref.BooleanRef,
    private val palmVeinManager: PalmVeinManager,
    private val sensorFeedback: SensorFeedbackListener?,
    private val continuation: CancellableContinuation<Result<String>>
) : Runnable {
    override fun run() {
        var captureCount = 0
        // With the 500 ms sleep on every pass, 150 captures bound the loop to about 75 seconds,
        // plus the time spent inside SDK calls.
        val maximumCaptureCount = 150
        // Counts ROI failures in a row. Any ROI result with code 0 resets it, and it picks TOO_FAR
        // once it passes five.
        var consecutiveRoiFailureCount = 0

        try {
            // The flag is checked once per pass, so a completion set by the listener or by
            // cancellation stops the loop only after the current pass and its sleep.
            while (!enrollmentComplete.element && captureCount < maximumCaptureCount) {
                captureCount++

                // Step 1: Capture image from sensor
                MetricsTracker.beginSpan("captureImage")
                val captureResult = palmVeinManager.unifiedAPI.captureImageEx()
                MetricsTracker.endSpan("captureImage")

                // Code -1031 is handled as no palm present yet, 0 as a usable frame, and every
                // other code as a capture error shown to the user as being too close.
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
                        Timber.d("Device not triggered, waiting for palm...")
                    }
                    // A successful capture with a null image does nothing on this pass, but the
                    // pass still counts toward the 150-capture limit.
                    0 -> {
                        // Step 2: Extract vendor image
                        captureResult.data?.image?.let { vendorImage ->
                            // Step 3: Detect ROI from vendor image
                            MetricsTracker.beginSpan("detectRoi")
                            val roiResult = palmVeinManager.unifiedAPI.detectRoi(vendorImage)
                            MetricsTracker.endSpan("detectRoi")
                            if (roiResult.resultCode == 0) {
                                val roiImage = roiResult.data?.imageRoi
                                // The counter is reset even when the cropped image is null. In
                                // that case the pass only logs and nothing is sent for enrollment.
                                consecutiveRoiFailureCount = 0
                                roiImage?.let { croppedImage ->
                                    // ROI detected - hand is in good position
                                    sensorFeedback?.onSensorStatus(
                                        SensorStatus(
                                            handPresent = true,
                                            roiDetected = true,
                                            qualityGood = true,
                                            message = "Perfect! Hold steady...",
                                            distanceState = DistanceState.OPTIMAL
                                        )
                                    )

                                    // Step 4: Send to SDK for enrollment
                                    // SDK will convert images to template
                                    val enrollPicture = EnrollPicture(croppedImage, vendorImage)
                                    MetricsTracker.beginSpan("enroll")
                                    // The call's return value is not used. Progress and the final
                                    // template come back through PalmEnrollListener, so the loop
                                    // keeps sending frames until that listener sets the flag.
                                    palmVeinManager.unifiedAPI.enroll(enrollPicture)
                                    MetricsTracker.endSpan("enroll")
                                    Timber.d("Enrollment image sent, attempt $captureCount")
                                    // Wait for enrollComplete callback to be called
                                } ?: run {
                                    Timber.d("ROI image is null")
                                }
                            } else {
                                // For example, failures one to five in a row report TOO_CLOSE, and
                                // the sixth and later ones report TOO_FAR until an ROI result with
                                // code 0 resets the count.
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
                                Timber.d("ROI detection failed: ${roiResult.messageTip_en}")
                            }
                        }
                    }
                    else -> {
                        // Every result code other than -1031 and 0 gives the same feedback. The
                        // actual code and message only appear in the log.
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                handPresent = false,
                                roiDetected = false,
                                qualityGood = false,
                                message = "Move hand slightly away from sensor",
                                distanceState = DistanceState.TOO_CLOSE
                            )
                        )
                        Timber.w("Image capture error (${captureResult.resultCode}): ${captureResult.messageTip_en}")
                    }
                }

                // Small delay between captures
                Thread.sleep(500)
            }

            // If we reach here and enrollment didn't complete, it's a timeout
            if (!enrollmentComplete.element) {
                // The listener returns early once it sees this flag, so setting it before resuming
                // lets a later callback return without producing a second result.
                enrollmentComplete.element = true
                palmVeinManager.unifiedAPI.setEnrollListener(null)
                continuation.resume(Result.failure(Exception("Enrollment timeout - max captures reached")))
            }
        } catch (exception: Exception) {
            // Skips resuming when the listener or cancellation has already set the flag, because a
            // continuation may be resumed only once.
            if (!enrollmentComplete.element) {
                enrollmentComplete.element = true
                palmVeinManager.unifiedAPI.setEnrollListener(null)
                Timber.e(exception, "Exception during enrollment capture loop")
                continuation.resume(Result.failure(exception))
            }
        }
    }
}
