/*
 * Waits for the owner's init job and then its preload job, then runs an AdPrefetchCacheTask inside
 * coroutineScope and returns its result.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import kotlinx.coroutines.coroutineScope

internal class AwaitJobsThenRun(
    private val request: AdRequest?,
    private val plugin: AdType,
    private val owner: AdInfoHolder,
) {
    suspend operator fun invoke(): Any? {
        // Both jobs must finish before the request block runs
        owner.initJob.join()
        owner.preloadJob.join()
        return coroutineScope { with(AdPrefetchCacheTask(request, plugin, owner)) { run() } }
    }

}
