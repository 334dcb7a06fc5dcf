/*
 * Adds lambda-style helpers to HttpRequest.Builder. Each helper creates a fresh configuration or
 * JSON object, lets the caller's block fill it in, and passes the result to the builder. Each
 * returns the builder, so calls can be chained.
 */
@file:JvmName("HttpRequestBuilderExtKt")

package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

import org.json.JSONObject

@RestrictTo(LIBRARY_GROUP)
inline fun HttpRequest.Builder.retry(block: HttpRequestRetry.Configuration.() -> Unit): HttpRequest.Builder {
    val configuration = HttpRequestRetry.Configuration()
    block(configuration)
    return retryConfiguration(configuration)
}

@RestrictTo(LIBRARY_GROUP)
inline fun HttpRequest.Builder.timeout(block: HttpTimeout.Configuration.() -> Unit): HttpRequest.Builder {
    val configuration = HttpTimeout.Configuration()
    block.invoke(configuration)
    // Timeout values are frozen here through build(), while retry passes its Configuration object
    // itself.
    return timeoutConfiguration(configuration.build())
}

@RestrictTo(LIBRARY_GROUP)
inline fun HttpRequest.Builder.postJsonObject(
    mediaType: MediaType?,
    block: JSONObject.() -> Unit
): HttpRequest.Builder {
    // The JSON is serialized to a string only once, after the block has run.
    return post(HttpRequest.Body.create(mediaType, JSONObject().apply(block).toString()))
}
