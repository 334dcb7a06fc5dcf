/*
 * Ktor pipeline step that logs the outgoing request and passes the logged content, or else the
 * original subject, down the pipeline.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.pipeline.PipelineContext

internal class OutgoingContentInterceptor(private val plugin: RequestLogger) {
    suspend operator fun invoke(pipelineContext: PipelineContext<Any, HttpRequestBuilder>, subject: Any) {
        // A failure while logging falls back to the original subject
        val content = runCatching { plugin.logRequest(pipelineContext.context) }.getOrNull()
        runCatching {
            // A failure further down the pipeline is logged with the request URL and then
            // rethrown, so callers still see it.
            pipelineContext.proceedWith(content ?: pipelineContext.subject)
        }.onFailure {
            LogCategory.NETWORK.log(null, FailedRequestMessage(pipelineContext, it))
            throw it
        }
    }

}
