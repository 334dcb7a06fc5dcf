/*
 * Typed accessors for mediation values kept in the untyped additionalData map of AdRequest and its
 * Builder. Each getter returns null when its key is missing or holds a value of another type.
 * Builder setters only write and never remove: a null value leaves the map untouched, so a
 * property that has been set can't be cleared this way.
 */
package com.braviria.internal.utils

import com.braviria.InternalAPI
import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem

// Additional data keys.
private const val INSTANCE_NAME = "instanceName"
private const val MEDIATION_NETWORK = "mediationNetwork"
private const val AUCTION_ID = "auctionId"
private const val BID_RESPONSE = "bidResponse"

/**
 * A value of the wrong type reads as null; for example, an Integer stored under the instance-name
 * key gives null, not its text.
 */
@InternalAPI
internal val AdRequest.instanceName: String?
    get() {
        val instanceName = additionalData[INSTANCE_NAME]
        return if (instanceName is String) instanceName else null
    }

@InternalAPI
internal val AdRequest.mediationNetwork: AdSystem?
    get() {
        val mediationNetwork = additionalData[MEDIATION_NETWORK]
        return if (mediationNetwork is AdSystem) mediationNetwork else null
    }

@InternalAPI
internal val AdRequest.auctionId: String?
    get() {
        val id = additionalData[AUCTION_ID]
        return if (id is String) id else null
    }

@InternalAPI
internal val AdRequest.bidResponse: String?
    get() {
        val bidResponse = additionalData[BID_RESPONSE]
        return if (bidResponse is String) bidResponse else null
    }

@InternalAPI
internal var AdRequest.Builder.instanceName: String?
    get() {
        val instanceName = additionalData[INSTANCE_NAME]
        return if (instanceName is String) instanceName else null
    }
    set(value) {
        // Empty strings are skipped as well: setting "" after "a" still reads "a".
        if (!value.isNullOrEmpty()) {
            additionalData[INSTANCE_NAME] = value
        }
    }

@InternalAPI
internal var AdRequest.Builder.mediationNetwork: AdSystem?
    get() {
        val mediationNetwork = additionalData[MEDIATION_NETWORK]
        return if (mediationNetwork is AdSystem) mediationNetwork else null
    }
    set(value) {
        // A null network is ignored and keeps any network set earlier.
        if (value != null) {
            additionalData[MEDIATION_NETWORK] = value
        }
    }

@InternalAPI
internal var AdRequest.Builder.auctionId: String?
    get() {
        val id = additionalData[AUCTION_ID]
        return if (id is String) id else null
    }
    set(value) {
        // As with instanceName, null and empty ids are both ignored.
        if (!value.isNullOrEmpty()) {
            additionalData[AUCTION_ID] = value
        }
    }

@InternalAPI
internal var AdRequest.Builder.bidResponse: String?
    get() {
        val bidResponse = additionalData[BID_RESPONSE]
        return if (bidResponse is String) bidResponse else null
    }
    set(value) {
        // Unlike instanceName and auctionId, an empty bid response is stored; only null is
        // ignored.
        if (value != null) {
            additionalData[BID_RESPONSE] = value
        }
    }
