/*
 * Reports an ad loss by tracking an ad_loss analytics event, then firing one request per
 * configured loss URL with the reason code filled in.
 */
package com.braviria.internal

import org.json.JSONObject

import java.net.URL
import kotlinx.coroutines.launch

internal class AdLossNotifier(
    private val ad: AdInfoHolder,
    private val bidId: String,
    private val serverPayload: JSONObject?,
    private val lossUrls: List<LossUrlConfig>,
    private val lossReason: CloseReason
) {
    fun send() {
        ad.eventTracker.trackEvent(
            AnalyticsEvent("ad_loss", params = mutableMapOf<String, Any>("idBid" to bidId)
                .apply {
                    serverPayload?.also {
                        put("serverPayload", it.toMap())
                    }
                })
        )

        lossUrls.forEach { config ->
            val str = config.uri.toString().replace("[LOSS_REASON]", lossReason.code.toString())
            val url = URL(str)

            val urlConfigurer = UrlConfigurer(config)
            val builder = CustomUrlRequestBuilder(urlConfigurer, url)
            ServerMessage(ConfigBuilder().apply { builder.invoke(this) })
                .also { ad.sender.launch { ad.sender.sendMessage(it) } }
        }
    }
}
