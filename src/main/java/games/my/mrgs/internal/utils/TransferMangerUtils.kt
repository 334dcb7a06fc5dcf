/*
 * Bridges TransferManager's callback-based requestAsync to coroutines: the caller suspends until a
 * callback fires, then gets the response from onResponse or the IOException from onFailure thrown
 * back.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.RestrictTo
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@RestrictTo
@Throws(IOException::class)
suspend fun HttpRequest.makeHttpRequest(): HttpResponse {
    // suspendCoroutine cannot be cancelled, so the caller stays suspended until one of the
    // callbacks runs.
    return suspendCoroutine { cont ->
        TransferManager.requestAsync(this, object : Callback {
            override fun onResponse(call: Call, response: HttpResponse) {
                cont.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
    }
}
