/*
 * An ad request that can't be changed once built, made through its Builder or through the
 * AdRequest function, which applies a block to a fresh Builder.
 */
package com.braviria.ads

/**
 * What an ad load asks for: an optional ad unit and data the mediation adds.
 */
public class AdRequest private constructor(
    public val adUnitId: String?,
    public val additionalData: Map<String, Any?>,
) {
    public class Builder {
        public var adUnitId: String? = null
        public val additionalData: MutableMap<String, Any?> = mutableMapOf()

        /**
         * toMap makes a copy, so changes to the builder after build() don't reach the request.
         */
        public fun build(): AdRequest = AdRequest(adUnitId, additionalData.toMap())
    }
}

/**
 * A top-level function named like the class, so Kotlin callers can write AdRequest { adUnitId =
 * "x" }.
 */
public fun AdRequest(block: AdRequest.Builder.() -> Unit): AdRequest = AdRequest.Builder().apply(block).build()
