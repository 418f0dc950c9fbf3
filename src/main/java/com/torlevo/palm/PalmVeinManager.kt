package com.torlevo.palm

import android.content.Context
import com.solderex.palmvein.SDPVUnifiedAPI
import com.torlevo.R
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Palm Vein Manager: starts the palm SDK and runs enrollment, identification and feature capture.
 */
class PalmVeinManager(context: Context) {

    val unifiedAPI: SDPVUnifiedAPI = SDPVUnifiedAPI.getInstance()

    /**
     * The 10240-byte template of the last enrollment, sent to the server in cloud registration.
     */
    var lastEnrolledTemplate: ByteArray? = null

    private var lastCapturedFeature: ByteArray? = null

    init {
        // The licence is copied from the raw resource to a file, since the SDK takes a path.
        val licenseFile = File(context.filesDir, "license")
        context.resources.openRawResource(R.raw.license).use { input ->
            licenseFile.outputStream().use { output -> input.copyTo(output) }
        }
        val serviceMsg = unifiedAPI.initService(licenseFile.absolutePath)
        if (serviceMsg.resultCode != 0) {
            Timber.e("Palm service init failed (${serviceMsg.resultCode}): ${serviceMsg.messageTip_en}")
        }

        val deviceMsg = unifiedAPI.initDevice(context)
        if (deviceMsg.resultCode != 0) {
            Timber.e("Palm device init failed (${deviceMsg.resultCode}): ${deviceMsg.messageTip_en}")
        }

        val modelCode = unifiedAPI.initModel()
        if (modelCode != 0) {
            Timber.e("Palm model init failed ($modelCode)")
        }

        unifiedAPI.initCachePool(context)
        Timber.d("Palm SDK started, ${unifiedAPI.palmsCount} palms in the pool")
    }

    /**
     * Enrolls a palm from four captures and stores it under palmId, or under a new token when
     * palmId is null; the result is the token.
     */
    suspend fun registerPalm(
        palmId: String?,
        onProgress: (Int, Int) -> Unit,
        sensorFeedback: SensorFeedbackListener?
    ): Result<String> = suspendCancellableCoroutine { continuation ->
        // One flag shared by the callback, the cancel handler and the capture loop, so the
        // continuation is resumed once.
        val enrollmentComplete = Ref.BooleanRef()
        unifiedAPI.setEnrollListener(
            RegisterPalmEnrollCallback(enrollmentComplete, continuation, this, palmId, onProgress)
        )
        continuation.invokeOnCancellation(RegisterPalmCancelHandler(enrollmentComplete))
        Thread(RegisterPalmCaptureRunnable(enrollmentComplete, this, sensorFeedback, continuation)).start()
    }

    /**
     * Identifies the palm on the sensor; the result is its token, or null when no stored palm
     * matches.
     */
    suspend fun identifyPalm(
        sensorFeedback: SensorFeedbackListener? = null
    ): Result<String?> = suspendCancellableCoroutine { continuation ->
        val identificationComplete = Ref.BooleanRef()
        continuation.invokeOnCancellation(IdentifyPalmCancelHandler(identificationComplete))
        Thread(IdentifyPalmCaptureRunnable(identificationComplete, this, sensorFeedback, continuation)).start()
    }

    /**
     * Captures until the sensor gives an ROI and answers its 4608-byte feature (512 index + 4096
     * feature); fails after 60 passes of at least 100 ms without one.
     */
    suspend fun extractFeature(): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val maxCaptureAttempts = 60
            for (attempt in 1..maxCaptureAttempts) {
                val captureMsg = unifiedAPI.captureImage()
                val imageBytes = captureMsg.data?.image
                if (captureMsg.resultCode == 0 && imageBytes != null) {
                    val roiMsg = unifiedAPI.detectRoi(imageBytes)
                    val roiImage = roiMsg.data?.imageRoi
                    if (roiMsg.resultCode == 0 && roiImage != null) {
                        val featureMsg = unifiedAPI.getPalmVeinFeature(roiImage)
                        val feature = featureMsg.data
                        if (featureMsg.resultCode == 0 && feature != null) {
                            return@withContext Result.success(feature)
                        }
                        Timber.d("Feature extraction failed: ${featureMsg.messageTip_en}")
                    }
                }
                delay(100)
            }
            Result.failure(Exception("Feature extraction timeout"))
        } catch (e: Exception) {
            Timber.e(e, "Exception during feature extraction")
            Result.failure(e)
        }
    }

    fun setLastCapturedFeature(feature: ByteArray) {
        lastCapturedFeature = feature
    }

    fun terminateDevice() {
        unifiedAPI.terminateDevice()
    }
}
