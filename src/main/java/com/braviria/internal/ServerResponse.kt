/*
 * Wraps a ktor HttpResponse, capturing its status at construction. The body is read as text and
 * parsed into a JSONObject on request, which throws JSONException if the text is not a JSON
 * object.
 */
package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import org.json.JSONObject

internal class ServerResponse(val originalResponse: HttpResponse) {

    val status: HttpStatusCode = originalResponse.status

    suspend fun parseBodyAsJson(): JSONObject {
        return JSONObject(originalResponse.bodyAsText())
    }

    override fun toString(): String {
        return "ServerResponse(originalResponse=$originalResponse)"
    }
}
