/*
 * Handles an ad session whose caching failed, in three steps that run one after another on the IO
 * dispatcher. It first reports the cause as a cache error, then reports the ad as lost with a
 * cache-error reason, then cleans up the session's stored data.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext

internal class CacheFailureHandler(
    private val exception: Exception,
    private val cache: AdInfoHolder,
    private val session: AdInfo,
    private val sessionKey: String
) {
    suspend fun handle() {
        val cause = exception.unwrapCancellation()
        val bidId = session.bidId
        withContext(MainThreadUtils.ioDispatcher.value) {
            AdErrorEventSender(
                cache,
                bidId,
                AdCacheErrorEvent(
                    sessionId = sessionKey,
                    cause = cause
                )
            ).send()
        }
        withContext(MainThreadUtils.ioDispatcher.value) {
            AdLossNotifier(
                cache,
                sessionKey,
                session.serverPayload,
                session.lossUrls,
                CloseReason.CACHE_ERROR
            ).send()
        }
        // Cleanup starts only after both reports have returned.
        withContext(MainThreadUtils.ioDispatcher.value) {
            CleanupSessionTask(cache, sessionKey).run()
        }
    }
}
