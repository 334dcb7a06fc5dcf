/*
 * Provides a coroutine scope for ad work that also carries the ad info holder, so jobs launched in
 * it can reach the repository.
 */
package com.braviria.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

internal class AdsCenterScope(val repository: AdInfoHolder) : CoroutineScope {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the whole scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() +
            CoroutineName("AdsCenter") +
            MainThreadUtils.defaultDispatcher.value
}
