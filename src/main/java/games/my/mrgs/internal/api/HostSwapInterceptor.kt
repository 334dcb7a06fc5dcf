/*
 * Rewrites the host of outgoing requests to the provider's current host when swapping is enabled.
 * It uses the API host for hosts that ApiUtils recognizes as API hosts, and the default host
 * otherwise. Requests already aimed at either current host, and requests whose URL can't be
 * rebuilt, go on unchanged. IO failures from these requests are reported to the provider with the
 * request URL and then rethrown.
 */
package games.my.mrgs.internal.api

import android.net.Uri

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

import games.my.mrgs.MRGSLog

import java.io.IOException

@RestrictTo(LIBRARY_GROUP)
class HostSwapInterceptor(
    private val provider: HostProvider = HostProvider.instance
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) throw NullPointerException("Chain is null")
        val originalRequest = chain.request()

        // When swapping is disabled, the request goes straight to the chain, so the provider is
        // not told about its IO failures.
        if (!provider.isEnabled) {
            return chain.proceed(chain.request())
        }

        val host = originalRequest.url.host
        val defaultHost = provider.currentHost
        val defaultApiHost = provider.currentApiHost

        if (host == defaultHost || host == defaultApiHost) {
            return proceed(chain, originalRequest)
        }

        val isApiRequest = ApiUtils.isApiHost(host)
        // For example, a host that isApiHost accepts becomes currentApiHost, and any other foreign
        // host becomes currentHost.
        val modifiedHost = if (isApiRequest) {
            defaultApiHost
        } else {
            defaultHost
        }

        // Only the authority is replaced, so scheme, path and query are kept, but a port in the
        // old authority is dropped.
        val modifiedUrl = try {
            Uri.parse(originalRequest.url().toString())
                .buildUpon()
                .authority(modifiedHost)
                .build()
                .toString()
        } catch (e: Exception) {
            MRGSLog.error("HostSwap couldn't change host $host to $modifiedHost")
            return proceed(chain, originalRequest)
        }

        return proceed(
            chain, originalRequest.newBuilder().url(modifiedUrl).build()
        )
    }

    /**
     * Reports an IOException together with the URL actually sent, which may be the rewritten one.
     * Other exception types propagate without a report.
     */
    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        var handled = false
        try {
            val response = chain.proceed(request)
            handled = true
            return response
        } catch (e: IOException) {
            if (!handled) provider.onHandle(request.url.toString(), e)
            throw e
        }
    }
}
