/*
 * Passes each failed server message with its exception, unchanged, to the tracker's
 * onHttpErrorDetected.
 */
package com.braviria.internal

/**
 * Forwards HTTP errors to [EventTracker].
 */
internal class HttpErrorForwarder(
    private val eventTracker: EventTracker
) : (ServerMessage, AdsRuntimeException) -> Unit {
    override fun invoke(message: ServerMessage, error: AdsRuntimeException) {
        eventTracker.onHttpErrorDetected(message, error)
    }
}
