package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.getAuctionId
import com.braviria.internal.utils.getBidResponse
import com.braviria.internal.utils.getInstanceName
import com.braviria.internal.utils.getMediationNetwork

internal class AdRequestLoader(
    private val request: AdRequest?,
    private val adType: AdType,
    private val adHandler: AdInfoHolder,
) {

    suspend fun load(): Map<String, Any> {
        // With no request, the mediation network falls back to the app's own system and every
        // other attribute is null.
        val adSystem = request?.let(AdRequest::getMediationNetwork) ?: AdSystem.APP
        val unitId = request?.adUnitId
        val instanceName = request?.let {
            it.getInstanceName()
        }
        val auctionId = request?.let {
            it.getAuctionId()
        }
        val bidResponse = request?.let {
            it.getBidResponse()
        }
        val adAttrs = AdEventParamsAction(adSystem, adType, unitId, instanceName, auctionId, bidResponse)
        // The action fills the builder under the "ad" action name before it is turned into request
        // parameters.
        val action = ActionRequestBuilder(adAttrs, "ad")
        val requestBuilder = RequestParamsBuilder()
        action.invoke(requestBuilder)
        // The raw executor result is handed to processResponse, which produces the map returned to
        // the caller.
        return processResponse(
            adHandler.requestExecutor.execute(
                RequestParams(requestBuilder),
                DefaultRequestOptions,
            ),
        )
    }
}
