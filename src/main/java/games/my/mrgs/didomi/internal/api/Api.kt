/*
 * Decides whether Didomi should be initialized, running on the IO dispatcher. It reads stored
 * compliance JSON from shared preferences first. Without that, it uses an answer cached on this
 * instance, or else POSTs to the MRGS host's checkDidomi endpoint. Only a successful server answer
 * is cached. A failed request yields true.
 */
package games.my.mrgs.didomi.internal.api

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptorV2
import games.my.mrgs.internal.api.postJsonObject
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.api.timeout

import androidx.annotation.RestrictTo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.util.concurrent.TimeUnit

@RestrictTo
class Api(private val hosts: MRGSHost) {

    private val httpClient = RestClient.Builder()
        .connectTimeout(30000, TimeUnit.MILLISECONDS)
        .readTimeout(30000, TimeUnit.MILLISECONDS)
        .addInterceptor(RetryRequestInterceptorV2())
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    /**
     * Null until a server answer has been parsed. Failed requests never set it, so a later call
     * asks the server again.
     */
    private var shouldInitializeDidomi: Boolean? = null

    suspend fun shouldInitializeDidomi(context: Context, didomiKey: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // A missing preference makes !! throw, and so do malformed JSON and a missing
                // showDidomi key; each of these falls into the catch branch. showDidomi 1 means
                // initialize, and any other integer means skip.
                val complianceJson = context
                    .getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
                    .getString("latest_compliance", null)!!
                JSONObject(complianceJson).getInt("showDidomi") == 1
            } catch (e: Exception) {
                Log.d("MRGSDidomi", "Couldn't read compliance info, cause: ${e.message}")
                // No stored compliance info: use the cached server answer or ask the server
                var responseValue = shouldInitializeDidomi
                if (responseValue == null) {
                    val url = hosts.getMRGSHost() + "pub/checkDidomi.php"
                    // The hash is appended only when present, giving e.g.
                    // pub/checkDidomi.php?gdprHash=<hash>.
                    val gdprHash = MRGSIDCache.getGDPRHash().takeIf { it.isPresent }
                    val urlWithValues = if (gdprHash != null) "$url?gdprHash=${gdprHash.get()}" else url
                    val instance = MRGSApplication.getInstance()
                    val request = HttpRequest {
                        url(urlWithValues)
                        postJsonObject(MediaType.APPLICATION_JSON) {
                            put("didomiAppKey", didomiKey)
                            put("appVersion", instance.getApplicationVersion())
                            put("appBuild", instance.getApplicationBuild())
                            put("libVersion", "6.25.0:11419")
                        }
                        // This request disables retries and sets timeouts shorter than the
                        // client's 30-second defaults.
                        timeout {
                            connectTimeout = TimeUnit.SECONDS.toMillis(15)
                            readTimeout = TimeUnit.SECONDS.toMillis(15)
                            requestTimeout = TimeUnit.SECONDS.toMillis(20)
                        }
                        retry {
                            noRetry()
                        }
                    }

                    responseValue = try {
                        // The body is expected as {"response":{"showDidomi":1}}. A null body,
                        // non-JSON text or a missing key throws into the catch below.
                        val body = httpClient.newCall(request).execute().body()!!
                        (JSONObject(body)
                            .getJSONObject("response")
                            .getInt("showDidomi") == 1).also { shouldInitializeDidomi = it }
                    } catch (e: Exception) {
                        Log.d("MRGSDidomi", "Couldn't check didomi, cause: ${e.message}")
                        // Any network or parse failure defaults to initializing Didomi and leaves
                        // the cached field null.
                        true
                    }
                }
                responseValue
            }
        }
    }
}
