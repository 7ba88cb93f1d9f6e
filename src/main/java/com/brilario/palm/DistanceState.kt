package com.brilario.palm

/**
 * Distance of the hand from the sensor, as far as the capture loop can tell.
 */
enum class DistanceState {
    UNKNOWN,
    OPTIMAL,
    TOO_CLOSE,
    TOO_FAR
}
