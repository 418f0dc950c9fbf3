package com.torlevo.palm

/**
 * Current sensor status
 */
data class SensorStatus(
    val palmDetected: Boolean,
    val roiDetected: Boolean,
    val qualityGood: Boolean,
    val statusMessage: String,
    val distanceState: DistanceState = DistanceState.UNKNOWN
)
