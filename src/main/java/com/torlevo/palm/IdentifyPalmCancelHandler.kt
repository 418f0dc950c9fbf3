/*
 * On coroutine cancellation, marks the shared identification flag complete so the capture loop and
 * any late identify callback stop.
 */
package com.torlevo.palm

import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Cancellation handler for the identifyPalm coroutine.
 */
class IdentifyPalmCancelHandler(
    private val identificationComplete: Ref.BooleanRef
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        identificationComplete.element = true
        Timber.d("Identification cancelled")
    }
}
