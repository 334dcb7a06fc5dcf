package com.braviria.internal

import kotlinx.coroutines.withContext

/**
 * Reports a failed ad cache attempt and then discards the session.
 */
internal class CacheFailureHandler(
    private val exception: Exception,
    private val cache: AdInfoHolder,
    private val session: LoadedAd,
    private val sessionKey: String
) {
    suspend fun handle() {
        // Cancellation wrappers are removed so the reported cause is the underlying error.
        val cause = JsonUtils.unwrapCancellation(exception)
        val bidId = session.bidId
        withContext(IoDispatchers.ioDispatcher) {
            AdErrorEventSender(
                cache,
                bidId,
                AdCacheErrorEvent(
                    sessionId = sessionKey,
                    cause = cause
                )
            )
        }
        withContext(IoDispatchers.ioDispatcher) {
            // The loss notice uses sessionKey where the error event uses the bid id.
            AdLossNotifier(
                cache,
                sessionKey,
                session.serverPayload,
                session.lossUrls,
                CloseReason.CACHE_ERROR
            )
        }
        // Cleanup comes last so both reports run before the session is removed.
        withContext(IoDispatchers.ioDispatcher) {
            CleanupSessionTask(cache, sessionKey)
        }
    }
}
