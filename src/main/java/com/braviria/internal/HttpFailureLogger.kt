/*
 * Runs as a Ktor response-pipeline step that lets later stages run and, if any of them throws,
 * logs the request URL and flushes the request logger stored under RequestLogger.loggerKey in the
 * call attributes. The call is expected to carry that logger.
 */
package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import io.ktor.util.pipeline.PipelineContext

internal class HttpFailureLogger : suspend (PipelineContext<HttpResponse, Unit>, HttpResponse) -> Unit {

    override suspend operator fun invoke(context: PipelineContext<HttpResponse, Unit>, response: HttpResponse) {
        response.call.attributes[RequestLogger.loggerKey].run {
            try {
                context.proceedWith(context.subject)
            } catch (throwable: Throwable) {
                val message = "<-- HTTP FAILED: ${response.call.request.url}"
                LogCategory.NETWORK.logError(throwable, NetworkLogMessage(message))
                flush()
                // Rethrowing means the logging never swallows the failure from the caller.
                throw throwable
            }
        }
    }
}
