/*
 * Sends one error_ad_display analytics event through the holder's event tracker, tagging it with
 * the bid id and the error's code and message.
 */
package com.braviria.internal

import com.braviria.ads.AptError

internal class AdErrorEventSender(
    private val host: AdInfoHolder,
    private val bidId: String,
    private val error: AptError,
) {
    suspend fun send() {
        host.eventTracker.trackEvent(
            AnalyticsEvent(
                "error_ad_display",
                params = mapOf(
                    "idBid" to bidId,
                    "errorCode" to error.code,
                    "errorReason" to error.message,
                ),
            ),
        )
    }
}
