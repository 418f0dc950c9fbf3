package com.torlevo.palm

/**
 * Distance state for UX feedback
 */
enum class DistanceState {
    /**
     * Starting value until a distance reading has been classified.
     */
    UNKNOWN,
    TOO_FAR,
    OPTIMAL,
    TOO_CLOSE
}
