/*
 * Ktor response-pipeline interceptor that lets the call proceed; on any failure it logs the
 * request URL with the cause, flushes the call's log buffer, and then rethrows so the caller still
 * sees the failure.
 */
package com.braviria.internal

import io.ktor.client.call.HttpClientCall
import io.ktor.client.statement.HttpResponseContainer
import io.ktor.util.pipeline.PipelineContext

internal suspend fun HttpFailureLogger2(
    context: PipelineContext<HttpResponseContainer, HttpClientCall>,
    payload: HttpResponseContainer,
) {
    try {
        context.proceed()
    } catch (cause: Throwable) {
        val call = context.context
        val buffer = call.attributes.get(RequestLogger.loggerKey)
        val logMessage = TrimmedStringProvider("<-- HTTP FAILED: ${call.request.url}")
        LogCategory.NETWORK.logError(cause, logMessage)
        buffer.flush()
        throw cause
    }
}
