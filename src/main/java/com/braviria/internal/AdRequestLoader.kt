/*
 * Loads an ad session from the server. It gathers the request's network, unit id, instance name,
 * auction id and bid response into ad event parameters, and writes them into a ConfigBuilder under
 * the name "ad". It then sends the builder through the holder's request executor and turns the
 * JSON response body into a CachedSession.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.bidResponse
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.mediationNetwork

internal class AdRequestLoader(
    private val request: AdRequest?,
    private val adType: AdType,
    private val adHandler: AdInfoHolder,
) {

    suspend fun load(): CachedSession {
        // With no request, the network falls back to AdSystem.APP and every other attribute stays
        // null.
        val adSystem = request?.mediationNetwork ?: AdSystem.APP
        val unitId = request?.adUnitId
        val instanceName = request?.let {
            it.instanceName
        }
        val auctionId = request?.let {
            it.auctionId
        }
        val bidResponse = request?.let {
            it.bidResponse
        }
        val adAttrs = AdEventParamsAction(adSystem, adType, unitId, instanceName, auctionId, bidResponse)
        val action = ActionRequestBuilder(adAttrs, "ad")
        val requestBuilder = ConfigBuilder()
        // The builder has to be filled here, before it is wrapped in ServerMessage below.
        action.invoke(requestBuilder)
        return processResponse(
            adHandler.requestExecutor.execute(
                ServerMessage(requestBuilder),
                DefaultRequestOptions,
            ),
        )
    }

    /**
     * The ad the server answered with.
     */
    private suspend fun processResponse(response: ServerResponse): CachedSession = CachedSession(response.parseBodyAsJson())
}
