/*
 * Fetches compliance info for a project on the IO dispatcher and turns the JSON reply into a
 * ComplianceInfo. A single GET is made with no retry, its timeouts depend on isLongRequest, and a
 * non-success response becomes an IOException.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.request
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.api.timeout
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@RestrictTo
internal class Api(
    private val host: MRGSHost,
    private val httpClient: RestClient
) {

    suspend fun complianceInfo(
        projectId: String,
        gdprHash: String? = null,
        isLongRequest: Boolean = false
    ): ComplianceInfo = withContext(Dispatchers.IO) {
        var requestUrl = host.complianceInfo(projectId)
        if (!gdprHash.isNullOrEmpty()) {
            requestUrl += "&gdprHash=$gdprHash"
        }

        val response = httpClient.request {
            url(requestUrl)
            get()
            timeout {
                // Long requests use 30 s for all three limits; otherwise the limits are 8 s
                // overall and 5 s each for connect and read.
                requestTimeout = if (isLongRequest) 30000L else 8000L
                connectTimeout = if (isLongRequest) 30000L else 5000L
                readTimeout = if (isLongRequest) 30000L else 5000L
            }
            retry {
                noRetry()
            }
        }

        if (!response.isSuccessful) {
            throw IOException("Couldn't get success response: ${response.code()} ${response.message()} ${response.body()}")
        }

        return@withContext JSONObject(response.body()).run {
            return@run getJSONObject("response").also {
                // serverTimeUnix sits at the top level of the reply, so it is copied into the
                // inner response object that ComplianceInfo reads. If it is absent, 0 is stored.
                it.put("serverTimeUnix", optLong("serverTimeUnix"))
            }
        }.let {
            ComplianceInfo(it)
        }
    }
}
