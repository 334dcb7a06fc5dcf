/*
 * Extensions on HttpResponse that build a readable error text and measure how long the request
 * took.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.api.HttpResponse
import org.json.JSONObject

fun HttpResponse.getErrorMessage(): String {
        val bodyStr = body()
        if (!bodyStr.isNullOrEmpty()) {
            try {
                val error = JSONObject(bodyStr).getString("error")
                if (!error.isNullOrEmpty()) {
                    return error
                }
            } catch (e: Exception) {
                // body is not JSON with an "error" field, fall back to the response message
            }
        }

        // Order of preference: the JSON "error" string in the body, then message(), then a built
        // text; e.g. code 500 with an empty body and message gives "code: 500, message: Unknown
        // error.".
        return if (!message().isNullOrEmpty()) {
            message()
        } else {
            "code: ${code()}, message: ${if (bodyStr.isNullOrEmpty()) "Unknown error." else bodyStr}"
        }
    }

fun HttpResponse.tookTimeDirty(): Long {
    val diff = endTimeDirty() - startTimeDirty()
    // A zero or negative difference is reported as -1 instead of a duration.
    if (diff <= 0) {
        return -1L
    }
    return diff
}
