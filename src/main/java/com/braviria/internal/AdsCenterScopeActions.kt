/*
 * Extension actions that run the SDK's background work inside AdsCenterScope. startAds runs the
 * PrefetchCoroutine, and prefetchAds rebuilds the prefetch folder. releaseBid and reportLoss
 * launch coroutines in the scope and return at once.
 */
package com.braviria.internal

import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reports and removes the ads left from the last run.
 */
internal suspend fun AdsCenterScope.startAds() {
    PrefetchCoroutine(this).run()
}

/**
 * Clears the prefetch folder and fetches the manifest's files into it; ad loads wait for this.
 */
internal suspend fun AdsCenterScope.prefetchAds() {
    try {
        ClearPrefetchDirAction(repository).invoke(this)
        PrefetchCoordinator(repository).run(this)
    } catch (e: Exception) {
        LogCategory.ADS.log(e, PrefetchFailedMessage)
    } finally {
        // Runs in finally, so preloadJob completes even when clearing or fetching throws and loads
        // waiting on it go on. Only Exception is caught; other throwables propagate after the job
        // completes.
        repository.preloadJob.complete()
    }
}

/**
 * Removes the folder of an ad that was shown or released.
 */
internal fun AdsCenterScope.releaseBid(bidId: String) {
    // Returns at once, and the folder is deleted later inside the scope.
    launch { FileDeleteCoroutine(bidId) }
}

internal fun AdsCenterScope.reportLoss(reason: CloseReason, bidId: String, lossUrls: List<LossUrlConfig>, payload: JSONObject?) {
    launch { SendEventsCoroutine(this@reportLoss, reason, bidId, lossUrls, payload)() }
}
