/*
 * Wraps a server response's body, parsed as JSON, in an ApiResponse.
 */
package com.braviria.internal

internal object JsonRequestHelper {
    suspend fun fetchJsonResponse(response: ServerResponse): ApiResponse {
        return ApiResponse(response.parseBodyAsJson())
    }
}
