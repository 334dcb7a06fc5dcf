/*
 * Adds log records to the request as a "messages" JSON array of {tsMs, msg} objects, replacing any
 * earlier value under that key; an empty list still adds an empty array.
 */
package com.braviria.internal

import org.json.JSONArray
import org.json.JSONObject

internal class MessagesRequestBuilder(
    private val messages: List<LogRecord2>
) : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) {
        val messagesArray = messages.fold(JSONArray()) { acc, msg ->
            acc.put(
                JSONObject().apply {
                    put("tsMs", msg.timestamp)
                    put("msg", msg.msg)
                }
            )
            acc
        }
        builder.postParams["messages"] = messagesArray
    }
}
