/*
 * Lazily builds the log text for a failed HTTP request, naming the request URL and the exception.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.Url
import io.ktor.util.pipeline.PipelineContext

internal class FailedRequestMessage(private val context: PipelineContext<*, HttpRequestBuilder>, private val error: Throwable) : () -> Any? {
    override fun invoke(): Any? = "<-- HTTP FAILED: ${Url(context.context.url)} failed with exception: $error"

}
