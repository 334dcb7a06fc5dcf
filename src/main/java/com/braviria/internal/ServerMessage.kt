/*
 * Immutable snapshot of a request taken from a ConfigBuilder: the constructor copies each builder
 * field and wraps both parameter maps as read-only views. init rejects a CUSTOM_URL message
 * without a url, and any message with neither a url nor a non-empty path. updateState makes a
 * changed copy by seeding a new builder from this message. toJson and toString serialize the
 * message.
 */
package com.braviria.internal

import java.net.URL
import java.util.Collections

import org.json.JSONObject

internal class ServerMessage(builder: ConfigBuilder) {

    internal val url: URL? = builder.url
    internal val path: String? = builder.path
    internal val type: RequestModes = builder.type
    internal val method: HttpMethod2 = builder.method
    internal val maxAttempts: Int = builder.maxAttempts
    internal val failedAttempts: Int = builder.failedAttempts
    internal val lastSendTime: Long = builder.lastSendTime
    internal val timeout: Long? = builder.timeout
    internal val retryInterval: Long? = builder.retryInterval
    internal val acceptsAnyStatusCode: Boolean = builder.acceptsAnyStatusCode
    /**
     * unmodifiableMap wraps the map rather than copying it, so changes made to the builder's maps
     * after construction still show here.
     */
    internal val getParams: Map<*, *> = Collections.unmodifiableMap(builder.getParams)
    internal val postParams: Map<*, *> = Collections.unmodifiableMap(builder.postParams)

    /**
     * Builds a message in place; an event set on the builder becomes the body of an event action.
     */
    constructor(block: ConfigBuilder.() -> Unit) : this(
        ConfigBuilder().apply(block).apply { event?.let { EventBuilderAction(EventConfigurer, it)(this) } }
    )

    /**
     * The copy goes through init again, so a block that clears both url and path throws.
     */
    internal fun updateState(block: ConfigBuilder.() -> Unit): ServerMessage = ServerMessage(ConfigBuilder(this).apply(block))

    init {
        // For example, type CUSTOM_URL with only a path set fails here, while other types need
        // just one of url or path.
        if (type == RequestModes.CUSTOM_URL && url == null) {
            throw IllegalArgumentException("Url is required for type: $type")
        }

        // A url alone passes even with no path; a path that is null or empty without a url throws.
        if (url == null && path.isNullOrEmpty()) {
            throw IllegalArgumentException("Path is required for type: $type")
        }
    }

    /**
     * putOpt skips null values, so an unset url, path, timeout or retryInterval is left out
     * instead of written as null.
     */
    internal fun toJson(): JSONObject = JSONObject().apply {
        putOpt("url", url?.toString())
        putOpt("path", path)
        putOpt("method", method)
        putOpt("timeout", timeout)
        putOpt("retryInterval", retryInterval)
        putOpt("acceptsAnyStatusCode", acceptsAnyStatusCode)
        putOpt("maxAttempts", maxAttempts)
        putOpt("failedAttempts", failedAttempts)
        putOpt("lastSendTime", lastSendTime)
        putOpt("type", type.toString())
        putOpt("getParams", JSONObject(getParams))
        putOpt("postParams", JSONObject(postParams))
    }

    /**
     * timeout and retryInterval are omitted when null, matching toJson.
     */
    override fun toString(): String = "ServerMessage(" +
            "url=$url, " +
            "path=$path, " +
            "type=$type, " +
            "method=$method, " +
            "maxAttempts=$maxAttempts, " +
            "failedAttempts=$failedAttempts, " +
            "lastSendTime=$lastSendTime, " +
            "${if (timeout == null) "" else "timeout=$timeout, "}" +
            "${if (retryInterval == null) "" else "retryInterval=$retryInterval, "}" +
            "acceptsAnyStatusCode=$acceptsAnyStatusCode, " +
            "getParams=$getParams, " +
            "postParams=$postParams" +
            ")"
}
