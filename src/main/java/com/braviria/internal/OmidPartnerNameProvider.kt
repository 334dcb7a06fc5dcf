/*
 * Supplies the omidPartnerName value from the remote config JSON, or null when that key is absent.
 */
package com.braviria.internal

internal class OmidPartnerNameProvider(private val payload: RemoteConfig) : () -> String? {
    override fun invoke(): String? {
        // Checking has first separates a missing key, which gives null, from optString's fallback
        // value.
        return if (payload.json.has("omidPartnerName")) {
            payload.json.optString("omidPartnerName")
        } else null
    }
}
