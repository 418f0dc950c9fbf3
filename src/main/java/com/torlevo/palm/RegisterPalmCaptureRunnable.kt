/*
 * Drives palm enrollment by polling the sensor with a 500 ms pause between passes, reporting
 * SensorStatus feedback and feeding each frame with a detected palm region to the engine's enroll
 * call. This loop never learns the outcome itself. The final result and progress come from the
 * enrollment callback, which sets the Ref.BooleanRef when given the same one, and that flag ends
 * the loop. The loop resumes the continuation only with failures, on timeout or exception, and
 * only if the flag is still unset.
 */
package com.torlevo.palm

import com.solderex.palmvein.bean.EnrollPicture
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

/**
 * Register Palm: sensor-polling Runnable for enrollment.
 * Manually captures images from the sensor and feeds them to the enrollment engine.
 */
class RegisterPalmCaptureRunnable(
    private val enrollmentComplete: Ref.BooleanRef,
    private val manager: PalmVeinManager,
    private val sensorFeedback: SensorFeedbackListener?,
    private val continuation: CancellableContinuation<Result<String>>
) : Runnable {

    override fun run() {
        var captureLoopCount = 0
        // 150 passes with a 500 ms sleep each give at least about 75 s before the timeout failure,
        // plus capture and enroll time.
        val maxCaptureAttempts = 150
        // Counts detectRoi failures in a row; any successful detectRoi resets it, even with a null
        // ROI image.
        var consecutiveRoiFailures = 0

        try {
            // The flag is checked once per pass, so after the enroll callback or cancel handler
            // sets it, at most the current pass and its sleep run first.
            while (!enrollmentComplete.element && captureLoopCount < maxCaptureAttempts) {
                captureLoopCount++

                val captureMsg = manager.unifiedAPI.captureImage()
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
                        Timber.d("Device not triggered, waiting for palm...")
                    }

                    0 -> {
                        val captureResult = captureMsg.data
                        val imageBytes = captureResult?.image

                        // A 0 result without image bytes sends no feedback and logs nothing.
                        if (imageBytes != null) {
                            val roiMsg = manager.unifiedAPI.detectRoi(imageBytes)
                            if (roiMsg.resultCode == 0) {
                                consecutiveRoiFailures = 0
                                val roiResult = roiMsg.data
                                val roiImage = roiResult?.imageRoi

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
                                    // The engine gets both the ROI crop and the full frame; every
                                    // qualifying pass sends another picture, and the loop does not
                                    // check progress before sending the next.
                                    val enrollPicture = EnrollPicture(roiImage, imageBytes)
                                    manager.unifiedAPI.enroll(enrollPicture)
                                    Timber.d("Enrollment image sent, attempt $captureLoopCount")
                                } else {
                                    Timber.d("ROI image is null")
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
                                Timber.d("ROI detection failed: ${roiMsg.messageTip_en}")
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
                        Timber.w("Image capture error (${captureMsg.resultCode}): ${captureMsg.messageTip_en}")
                    }
                }
                Thread.sleep(500)
            }

            // Reached because the flag was set or after 150 passes; only the latter, with the flag
            // still unset, resumes with the timeout failure.
            if (!enrollmentComplete.element) {
                enrollmentComplete.element = true
                continuation.resume(
                    Result.failure(Exception("Enrollment timeout - max captures reached"))
                )
            }

        } catch (e: Exception) {
            // Exceptions from the SDK calls or an interrupted sleep become a failure, unless
            // completion was already recorded.
            if (!enrollmentComplete.element) {
                enrollmentComplete.element = true
                Timber.e(e, "Exception during enrollment capture loop")
                continuation.resume(Result.failure(e))
            }
        }
    }
}
