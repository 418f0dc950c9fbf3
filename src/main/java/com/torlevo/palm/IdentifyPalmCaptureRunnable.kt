/*
 * Polls the palm-vein sensor in a loop, turns each capture into SensorStatus feedback and, once a
 * palm region is found, asks the engine to identify it. One Ref.BooleanRef is shared by the loop,
 * the asynchronous IdentifyListener callback and the cancel handler. Whichever path sets it first
 * under its lock resumes the continuation. The result is success with a token on a match, success
 * with null on a non-match, or failure on timeout or exception. run blocks the thread it runs on,
 * sleeping between passes.
 */
package com.torlevo.palm

import com.solderex.palmvein.callback.IdentifyListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

/**
 * Identify Palm: sensor-polling Runnable for palm identification.
 */
class IdentifyPalmCaptureRunnable(
    private val identificationComplete: Ref.BooleanRef,
    private val manager: PalmVeinManager,
    private val sensorFeedback: SensorFeedbackListener?,
    private val continuation: CancellableContinuation<Result<String?>>
) : Runnable {

    override fun run() {
        var captureLoopCount = 0
        // Up to 60 passes, each sleeping at least 100 ms, so a run with no palm lasts at least
        // about 6 s plus capture time; passes that submit an image add 500 ms more.
        val maxCaptureAttempts = 60
        // Counts detectRoi failures in a row; it resets whenever detectRoi returns 0, even if the
        // ROI image is null.
        var consecutiveRoiFailures = 0

        try {
            // Checked before every pass, so a cancel or a callback result ends the loop at the
            // next pass at the latest.
            while (!identificationComplete.element && captureLoopCount < maxCaptureAttempts) {
                captureLoopCount++

                val captureMsg = manager.unifiedAPI.captureImage()
                // Result codes other than -1031 and 0 fall to the else branch and are reported to
                // the listener as the hand being too close.
                when (captureMsg.resultCode) {
                    // Sensor not triggered: no palm present
                    -1031 -> {
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                palmDetected = false,
                                roiDetected = false,
                                qualityGood = false,
                                statusMessage = "Place your hand above the sensor",
                                distanceState = DistanceState.UNKNOWN
                            )
                        )
                    }

                    0 -> {
                        val captureResult = captureMsg.data
                        val imageBytes = captureResult?.image

                        // A 0 result with no image bytes sends no feedback and just waits for the
                        // next pass.
                        if (imageBytes != null) {
                            val roiMsg = manager.unifiedAPI.detectRoi(imageBytes)
                            if (roiMsg.resultCode == 0) {
                                consecutiveRoiFailures = 0
                                val roiResult = roiMsg.data
                                val roiImage = roiResult?.imageRoi

                                // A successful ROI call with a null image also skips
                                // identification and sends no feedback.
                                if (roiImage != null) {
                                    sensorFeedback?.onSensorStatus(
                                        SensorStatus(
                                            palmDetected = true,
                                            roiDetected = true,
                                            qualityGood = true,
                                            statusMessage = "Perfect! Hold steady...",
                                            distanceState = DistanceState.OPTIMAL
                                        )
                                    )

                                    // identifyFeature reports through the listener, possibly
                                    // later; if no result arrives within the 500 ms sleep, the
                                    // loop captures again and may submit another image, so the
                                    // callback can run more than once.
                                    manager.unifiedAPI.identifyFeature(
                                        roiImage,
                                        object : IdentifyListener {
                                            override fun identifyResult(
                                                code: Int,
                                                msg: String?,
                                                palmToken: String?
                                            ) {
                                                // Checking and then setting the flag first, under
                                                // its lock, keeps a late or repeated callback, or one
                                                // after cancel or timeout, from resuming the
                                                // continuation twice.
                                                synchronized(identificationComplete) {
                                                    if (identificationComplete.element) return
                                                    identificationComplete.element = true
                                                }
                                                // Code 0 is a match and resumes with the token; any
                                                // other code is a non-match and resumes with
                                                // success(null), not a failure, so callers can tell
                                                // no match from an error.
                                                if (code == 0) {
                                                    Timber.d("Identification successful: $palmToken")
                                                    manager.unifiedAPI.lightLed(2, 1000L)
                                                    continuation.resume(Result.success(palmToken))
                                                } else {
                                                    Timber.d("Identification failed: $msg")
                                                    manager.unifiedAPI.lightLed(1, 1000L)
                                                    continuation.resume(Result.success(null))
                                                }
                                            }
                                        }
                                    )

                                    Thread.sleep(500)

                                    // Leaves at once when the callback has already finished,
                                    // skipping the 100 ms sleep below.
                                    if (identificationComplete.element) break
                                    // No result yet: keep capturing
                                }
                            } else {
                                consecutiveRoiFailures++
                                val distanceState = if (consecutiveRoiFailures > 5) {
                                    DistanceState.TOO_FAR
                                } else {
                                    DistanceState.TOO_CLOSE
                                }

                                sensorFeedback?.onSensorStatus(
                                    SensorStatus(
                                        palmDetected = true,
                                        roiDetected = false,
                                        qualityGood = false,
                                        statusMessage = "Adjust hand position - center your palm",
                                        distanceState = distanceState
                                    )
                                )
                            }
                        }
                    }

                    else -> {
                        sensorFeedback?.onSensorStatus(
                            SensorStatus(
                                palmDetected = false,
                                roiDetected = false,
                                qualityGood = false,
                                statusMessage = "Move hand slightly away from sensor",
                                distanceState = DistanceState.TOO_CLOSE
                            )
                        )
                    }
                }
                Thread.sleep(100)
            }

            // Reached when the flag was set or after 60 passes; the lock and re-check report a
            // timeout only if neither the callback nor cancellation finished first.
            synchronized(identificationComplete) {
                if (!identificationComplete.element) {
                    identificationComplete.element = true
                    continuation.resume(
                        Result.failure(Exception("Identification timeout"))
                    )
                }
            }

        } catch (e: Exception) {
            // Any exception, including an interrupt during Thread.sleep, becomes a failure result
            // unless another path has already completed.
            synchronized(identificationComplete) {
                if (!identificationComplete.element) {
                    identificationComplete.element = true
                    Timber.e(e, "Exception during identification")
                    continuation.resume(Result.failure(e))
                }
            }
        }
    }
}
