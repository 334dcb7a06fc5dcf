/*
 * Fills a Ktor request builder from a ServerMessage: URL, method, headers from
 * UserAgentHeaderSetter, a JSON body and an optional timeout. The URL is either the message's
 * custom URL or the configured host, prefix and path joined, and both pass through buildUrl.
 */
package com.braviria.internal

import android.net.Uri
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import java.net.URL
import org.json.JSONObject

internal class RequestConfigurer(
    private val owner: ConfigTracker,
    private val message: ServerMessage
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(messageBuilder: HttpRequestBuilder) {
        messageBuilder.url.takeFrom(
            if (message.type == RequestModes.CUSTOM_URL) {
                message.url!!.buildUrl(message)
            } else {
                // Requests without a custom URL go to the configured API host
                var host = owner.reader.apiHost
                if (!host.startsWith("http://") && !host.startsWith("https://")) {
                    host = "https://${host}"
                }
                var apiUrlPrefix = owner.reader.apiUrlPrefix
                var path = message.path as String
                val baseUri =
                    Uri.parse(host).buildUpon()
                        .appendEncodedPath(apiUrlPrefix)
                        .appendEncodedPath(path.trimStart('/'))
                        .build()
                URL(baseUri.toString()).buildUrl(message)
            }
        )
        messageBuilder.method = HttpMethod(message.method.toString())
        messageBuilder.headers(UserAgentHeaderSetter(owner))
        val body =
            if (message.method == HttpMethod2.POST && message.postParams.isNotEmpty())
                JSONObject(message.postParams.toMap()).toString() else null
        body?.let {
            messageBuilder.setBody(it)
            messageBuilder.contentType(ContentType.Application.Json)
        }
        message.timeout?.let { messageBuilder.timeout(TimeoutConfigurator(it.toLong())) }
    }
}
