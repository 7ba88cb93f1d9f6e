package com.brilario.palm

/**
 * What the sensor sees during one capture pass, reported to a [SensorFeedbackListener].
 *
 * @param handPresent a hand is over the sensor
 * @param roiDetected the palm region (ROI) was found in the image
 * @param qualityGood the hand is placed well enough to capture
 * @param message the prompt shown to the user
 * @param distanceState how far the hand is from the sensor
 */
data class SensorStatus(
    val handPresent: Boolean,
    val roiDetected: Boolean,
    val qualityGood: Boolean,
    val message: String,
    val distanceState: DistanceState
)
