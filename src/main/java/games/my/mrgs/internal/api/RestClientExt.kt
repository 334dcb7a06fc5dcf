/*
 * Kotlin builder helpers: HttpRequest runs a block on a new HttpRequest.Builder and builds it, and
 * RestClient.request hands that request to newCall and executes it. JvmName fixes the class name
 * Java callers see.
 */
@file:JvmName("RestClientExtKt")

package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import java.io.IOException

/**
 * Builds a request from the block and executes it on the calling thread.
 */
@RestrictTo(LIBRARY_GROUP)
@Throws(IOException::class)
inline fun RestClient.request(block: HttpRequest.Builder.() -> Unit): HttpResponse {
    return newCall(HttpRequest(block)).execute()
}

@RestrictTo(LIBRARY_GROUP)
inline fun HttpRequest(block: HttpRequest.Builder.() -> Unit): HttpRequest {
    return HttpRequest.Builder().apply(block).build()
}
