package com.brilario.palm

/**
 * Receives the sensor status after each capture pass. Called on the capture thread.
 */
interface SensorFeedbackListener {
    fun onSensorStatus(status: SensorStatus)
}
