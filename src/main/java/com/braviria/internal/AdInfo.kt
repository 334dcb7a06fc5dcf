/*
 * Holds one ad's data. The bid id and type come straight from the constructor, while the assets,
 * OMID flag, loss URLs and server payload come from running the given action once on a fresh
 * AdInfoBuilder during construction.
 */
package com.braviria.internal

import org.json.JSONObject

/**
 * Class that describes ad data.
 */
internal class AdInfo(
    /**
     * Bid identifier.
     */
    val bidId: String,
    /**
     * Ad type.
     */
    val adType: AdType,
    assetsConfigAction: ConfigCopyAction,
) {

    /**
     * Bid price.
     */
    val price: Double = 0.0

    /**
     * Assets.
     */
    val assets: List<Asset>

    /**
     * @suppress
     */
    val withOmidSdk: Boolean

    /**
     * @suppress
     */
    val lossUrls: List<LossUrlConfig>

    /**
     * @suppress
     */
    val serverPayload: JSONObject?

    init {
        // The builder lives only for this block, and the fields below take their values from it.
        val adInfo = AdInfoBuilder().apply(assetsConfigAction)
        // Lists are copied with toList, and the payload is re-parsed from its string form, so this
        // object keeps its own JSON instance rather than the builder's.
        assets = adInfo.assets.toList()
        withOmidSdk = adInfo.withOmidSdk
        lossUrls = adInfo.lossUrls.toList()
        serverPayload = adInfo.serverPayload?.let {
            JSONObject(it.toString())
        }
    }

    override fun toString(): String {
        return "AdInfo(idBid='$bidId', type=$adType, price=$price, assets=$assets, lossUrls=$lossUrls, withOmidSdk=$withOmidSdk, serverPayload=$serverPayload)"
    }
}
