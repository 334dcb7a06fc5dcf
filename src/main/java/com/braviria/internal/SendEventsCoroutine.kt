/*
 * Sends a batch of events through the scope's repository on the IO dispatcher and logs any
 * Exception instead of rethrowing it.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SendEventsCoroutine(
    private val scope: AdsCenterScope,
    private val request: CloseReason,
    private val action: String,
    private val events: List<@JvmSuppressWildcards Any?>,
    private val payload: JSONObject?,
) {

    suspend operator fun invoke() {
        try {
            // The repository is read on the caller's context; only the sendEvents call runs under
            // the IO dispatcher.
            val repository = scope.repository
            withContext(MainThreadUtils.ioDispatcher.value) {
                repository.sendEvents(
                    payload = payload,
                    action = action,
                    events = events,
                    request = request,
                )
            }
        } catch (e: Exception) {
            // Failures stop here, so the caller resumes normally; Throwables that aren't
            // Exceptions still propagate.
            LogCategory.ADS.error(e, NotifyLossUrlErrorMessage)
        }
    }
}
