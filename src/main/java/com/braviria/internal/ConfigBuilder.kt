/*
 * Holds a server message's fields in mutable form. The secondary constructor copies an existing
 * ServerMessage, and buildMessageConfig rebuilds one from stored JSON. Helper setters fill
 * postParams. URL.buildUrl appends a message's getParams as a query string.
 */
package com.braviria.internal

import java.net.URL

/**
 * The mutable form of a [ServerMessage]: where it goes, how it is retried and what it carries.
 * postParams is the JSON body of a POST; getParams go to the query string.
 */
internal class ConfigBuilder() {
    var url: URL? = null
    var path: String? = null
    var type: RequestModes = RequestModes.BRAVIRIA
    var method: HttpMethod2 = HttpMethod2.POST
    /**
     * Up to 100 attempts unless the message or the stored JSON says otherwise.
     */
    var maxAttempts: Int = 100
    var failedAttempts: Int = 0
    var lastSendTime: Long = 0L
    var timeout: Long? = null
    var retryInterval: Long? = null
    var acceptsAnyStatusCode: Boolean = false
    var getParams: MutableMap<String, Any?> = mutableMapOf()
    var postParams: MutableMap<String, Any?> = mutableMapOf()
    var event: AnalyticsEvent? = null
    var state: Int = 0
    var updatedAt: Long = 0L

    /*
     * The MRGS device id and the SDK version, and the payload under "env".
     */
    fun deviceId(info: AdvertisingIdInfo?) {
        // A null info stores an empty string, so the key is always present.
        postParams["deviceMrgsId"] = info?.id ?: ""
    }

    fun sdkVersion(version: String) {
        postParams["sdkVersion"] = version
    }

    fun sdkVersionCode(code: Int) {
        postParams["sdkVersionCode"] = code
    }

    fun json(payload: org.json.JSONObject) {
        postParams["env"] = payload.toMap()
    }

    /**
     * Copies transport and retry fields, plus both parameter maps as new maps with string keys, so
     * later edits do not touch the message; event, state and updatedAt keep their defaults.
     */
    constructor(message: ServerMessage) : this() {
        url = message.url
        path = message.path
        type = message.type
        method = message.method
        maxAttempts = message.maxAttempts
        failedAttempts = message.failedAttempts
        lastSendTime = message.lastSendTime
        timeout = message.timeout
        retryInterval = message.retryInterval
        acceptsAnyStatusCode = message.acceptsAnyStatusCode
        getParams = message.getParams.entries.associate { it.key.toString() to it.value }.toMutableMap()
        postParams = message.postParams.entries.associate { it.key.toString() to it.value }.toMutableMap()
    }
}

/**
 * Reads back a message stored by [ServerMessage.toJson].
 */
internal fun buildMessageConfig(json: org.json.JSONObject): ConfigBuilder = ConfigBuilder().apply {
    // An empty or missing url becomes null, and a malformed one makes URL throw; type and method
    // must name enum constants, or getString or valueOf throws.
    url = json.optString("url").takeIf { it.isNotEmpty() }?.let(::URL)
    path = json.optString("path").takeIf { it.isNotEmpty() }
    type = RequestModes.valueOf(json.getString("type"))
    method = HttpMethod2.valueOf(json.getString("method"))
    // timeout and retryInterval stay null when the key is absent, not zero.
    timeout = if (json.has("timeout")) json.getLong("timeout") else null
    retryInterval = if (json.has("retryInterval")) json.getLong("retryInterval") else null
    acceptsAnyStatusCode = json.optBoolean("acceptsAnyStatusCode")
    // A missing maxAttempts keeps the default of 100.
    maxAttempts = json.optInt("maxAttempts", maxAttempts)
    failedAttempts = json.optInt("failedAttempts")
    lastSendTime = json.optLong("lastSendTime")
    getParams = json.optJSONObject("getParams")?.toMap()?.toMutableMap() ?: mutableMapOf()
    postParams = json.optJSONObject("postParams")?.toMap()?.toMutableMap() ?: mutableMapOf()
}

/**
 * This url with the message's query parameters appended.
 */
internal fun URL.buildUrl(message: ServerMessage): String {
    @Suppress("UNCHECKED_CAST")
    val query = HttpUtils.buildQueryString(message.getParams as Map<String, *>, null)
    val base = toString()
    // Example: a base with no query and getParams a=1 gives base?a=1; a base already holding ?x=2
    // gives base?x=2&a=1; empty params leave the base unchanged.
    return when {
        query.isEmpty() -> base
        base.contains("?") -> "$base&$query"
        else -> "$base?$query"
    }
}
