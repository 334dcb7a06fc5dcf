/*
 * Callback for configuring a Ktor HttpRequestBuilder; its body is empty.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder

internal object DefaultRequestOptions : (HttpRequestBuilder) -> Unit {
    // Leaves the request unchanged.
    override fun invoke(builder: HttpRequestBuilder) {
    }
}
