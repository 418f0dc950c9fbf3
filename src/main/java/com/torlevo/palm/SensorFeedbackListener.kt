package com.torlevo.palm

/**
 * Interface for real-time sensor feedback
 */
interface SensorFeedbackListener {
    /**
     * Called on the capture thread on every polling pass, so a slow handler slows the polling.
     */
    fun onSensorStatus(status: SensorStatus)
}
