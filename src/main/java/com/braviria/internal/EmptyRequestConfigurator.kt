/*
 * A Ktor request configurator that does nothing, leaving every HttpRequestBuilder it receives
 * unchanged.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder

internal object EmptyRequestConfigurator : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) = Unit
}
