/*
 * Receives the enrollment engine's callbacks and turns the outcome into the coroutine's result.
 * enrollComplete and enrollFail both check and set the shared flag first, so only the first
 * terminal callback resumes the continuation, and the capture loop stops. On completion the
 * template is stored on the manager and passed to insertPalm, with palmId when one is given. The
 * returned token becomes the success value. Progress is forwarded against a fixed total of 4.
 */
package com.torlevo.palm

import com.solderex.palmvein.bean.EnrollResult
import com.solderex.palmvein.bean.UnifiedMsg
import com.solderex.palmvein.callback.PalmEnroll
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

/**
 * Register Palm: enrollment callback.
 */
class RegisterPalmEnrollCallback(
    private val enrollmentComplete: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Result<String>>,
    private val manager: PalmVeinManager,
    private val palmId: String?,
    private val onProgress: (current: Int, total: Int) -> Unit
) : PalmEnroll {

    override fun enrollComplete(enrollResult: EnrollResult) {
        if (enrollmentComplete.element) return
        enrollmentComplete.element = true

        try {
            val template = enrollResult.tmpl
            if (template == null) {
                continuation.resume(Result.failure(Exception("Template is null")))
                return
            }

            // Saved before insertPalm, so the manager keeps the template even when insertion fails
            // or throws.
            manager.lastEnrolledTemplate = template

            val insertMsg = if (palmId != null) {
                manager.unifiedAPI.insertPalm(template, palmId)
            } else {
                manager.unifiedAPI.insertPalm(template)
            }

            // A 0 result with a null token still resumes as a failure.
            if (insertMsg.resultCode == 0) {
                val palmToken = insertMsg.data
                if (palmToken != null) {
                    Timber.d("Registration successful, palm token: $palmToken")
                    continuation.resume(Result.success(palmToken))
                } else {
                    continuation.resume(Result.failure(Exception("Palm token is null")))
                }
            } else {
                Timber.e("Failed to insert template: ${insertMsg.messageTip}")
                continuation.resume(
                    Result.failure(Exception(insertMsg.messageTip ?: "Failed to store template"))
                )
            }

        } catch (e: Exception) {
            // The flag is already set at this point, so no other terminal callback of this class
            // can resume the continuation again.
            Timber.e(e, "Exception in enrollComplete")
            continuation.resume(Result.failure(e))
        }
    }

    override fun enrollFail(enrollMsg: UnifiedMsg<String>) {
        if (enrollmentComplete.element) return
        enrollmentComplete.element = true
        Timber.e("Enrollment failed: ${enrollMsg.messageTip}")
        continuation.resume(
            Result.failure(Exception(enrollMsg.messageTip ?: "Enrollment failed"))
        )
    }

    override fun enrollTimes(enrollTime: Int) {
        // Example: enrollTime 2 reports progress (2, 4); this callback does not touch the flag.
        onProgress(enrollTime, 4)
        Timber.d("Enrollment progress: $enrollTime/4")
    }

    override fun enrollTips(tips: String) {
        Timber.d("Enrollment tip: $tips")
    }
}
