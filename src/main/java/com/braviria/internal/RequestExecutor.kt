/*
 * Sends one ServerMessage through Ktor. The message is enriched, rebuilt when its type is
 * BRAVIRIA, and turned into a request builder. The caller's block can then adjust that builder
 * before it is executed and the response is handed to AppStateStore. Any exception is logged and
 * converted to a network exception. That exception is reported to the error forwarder together
 * with the latest prepared message, then rethrown.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpStatement

internal class RequestExecutor(
    private val httpClient: HttpClient,
    private val enricher: EventPayloadBuilder,
    private val requestFactory: ConfigTracker,
    private val responseFactory: AppStateStore,
    private val onErrorDetectListener: HttpErrorForwarder,
) {
    suspend fun execute(message: ServerMessage, block: HttpRequestBuilder.() -> Unit): ServerResponse {
        // Stays null until enrichment and rebuilding succeed, so an early failure reports the
        // original message instead.
        var enrichedMessage: ServerMessage? = null
        try {
            val messagePrepared = enricher.configure(message)
            // Braviria's own messages are rebuilt before sending
            val prepared = if (messagePrepared.type == RequestModes.BRAVIRIA) {
                val messageBuilder = ConfigBuilder(messagePrepared)
                RequestIdInjector(messageBuilder)
                ServerMessage(messageBuilder)
            } else {
                messagePrepared
            }
            enrichedMessage = prepared
            val requestBuilder = request(RequestConfigurer(requestFactory, prepared))
            block(requestBuilder)
            val response = HttpStatement(requestBuilder, httpClient).execute()
            // Response handling receives the original message, not the enriched one.
            return responseFactory.handleResponse(message, response)
        } catch (e: Exception) {
            LogCategory.NETWORK.log(e, MessageRequestErrorMessage)
            val error = AppStateStore.toNetworkException(e)
            onErrorDetectListener(
                enrichedMessage ?: message,
                error,
            )
            throw error
        }
    }

}
