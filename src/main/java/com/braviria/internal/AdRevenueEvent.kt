/*
 * Holds one revenue amount, its creation time in milliseconds, and optional precision and network
 * labels read from a loosely typed parameter map.
 */
package com.braviria.internal

internal class AdRevenueEvent(
    val revenue: Double,
    params: Map<String, *>
) {
    val timestamp: Long = System.currentTimeMillis()
    val precision: String? = run {
        // The first key present wins: if "precision" exists but is not a String, the result is
        // null even when "revenuePrecision" holds a String.
        when {
            params.containsKey("precision") -> params["precision"] as? String
            params.containsKey("revenuePrecision") -> params["revenuePrecision"] as? String
            else -> null
        }
    }
    val adNetwork: String? = run {
        // The same rule applies here: a non-String "adNetwork" hides "networkName".
        when {
            params.containsKey("adNetwork") -> params["adNetwork"] as? String
            params.containsKey("networkName") -> params["networkName"] as? String
            else -> null
        }
    }
    val customSdkNetworkName: String? = params["customSdkNetworkName"] as? String
}
