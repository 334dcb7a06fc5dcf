/*
 * Message supplier for the case where a mediation adapter's trackEvent is skipped because the SDK
 * is not initialized.
 */
package com.braviria.internal

internal object SkippedTrackEventMessage : () -> String {
    override fun invoke(): String {
        return "MediationAdapter skipped trackEvent, cause: SDK is not initialized."
    }
}
