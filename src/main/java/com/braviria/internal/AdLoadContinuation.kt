/*
 * Loads ad info on the IO dispatcher and passes the callback either the AdInfo with no error, or
 * null with a reported error.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.ads.AptError

import kotlinx.coroutines.withContext

internal suspend fun AdsCenterScope.loadAd(
    adTypes: AdType,
    adRequest: AdRequest?,
    callback: AdResultCallback
) {
    try {
        val metadata = withContext(MainThreadUtils.ioDispatcher.value) {
            AwaitJobsThenRun(adRequest, adTypes, repository)()
        }
        callback.invoke(metadata as AdInfo?, null)
    } catch (e: Exception) {
        LogCategory.ADS.report(e, AdErrorTag)
        val cause = e.cause
        // An AptError thrown directly or wrapped as the cause passes through unchanged; any other
        // exception becomes an AdLoadError.
        val error = when {
            e is AptError -> e
            cause is AptError -> cause
            else -> AdLoadError(e.message, e)
        }
        callback.invoke(null, error)
    }
}
