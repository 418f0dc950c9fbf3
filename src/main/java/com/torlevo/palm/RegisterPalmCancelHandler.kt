/*
 * On coroutine cancellation, sets the shared enrollment flag so the capture loop exits at its next
 * check and callbacks return early.
 */
package com.torlevo.palm

import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Cancellation handler for the registerPalm coroutine.
 */
class RegisterPalmCancelHandler(
    private val enrollmentComplete: Ref.BooleanRef
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        enrollmentComplete.element = true
        Timber.d("Enrollment cancelled")
    }
}
