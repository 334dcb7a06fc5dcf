/*
 * Ktor client plugin that logs HTTP traffic. Ktor calls prepare first, which applies the
 * configuration block and builds a RequestLogger from the headers to redact. install then hooks
 * that logger and two failure loggers into the send, receive and response pipelines. It also
 * attaches a ResponseObserver that hands each response to ResponseLogger.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.HttpSendPipeline
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.HttpResponsePipeline
import io.ktor.util.AttributeKey

internal class TrackingHttpPlugin : HttpClientPlugin<HttpDefaultsConfig, RequestLogger> {

    /**
     * Attribute key under which the client stores the RequestLogger produced by prepare.
     */
    override val key = AttributeKey<RequestLogger>("BraviriaHttpLogging")

    override fun install(plugin: RequestLogger, scope: HttpClient) {
        // Runs at the Monitoring phase, so outgoing content is seen after earlier send phases.
        scope.sendPipeline.intercept(HttpSendPipeline.Monitoring) { OutgoingContentInterceptor(plugin)(this, it) }
        scope.receivePipeline.intercept(HttpReceivePipeline.State, HttpFailureLogger())
        scope.responsePipeline.intercept(HttpResponsePipeline.Receive) { HttpFailureLogger2(this, it) }
        // Installed directly on the client, so this observer needs no separate install call.
        ResponseObserver.install(ResponseObserver({ ResponseLogger(plugin)(it) }), scope)
    }

    override fun prepare(block: HttpDefaultsConfig.() -> Unit): RequestLogger {
        val config = HttpDefaultsConfig()
        block(config)
        // Only headersToRedact is carried from the configuration into the logger.
        return RequestLogger(config.headersToRedact)
    }
}
