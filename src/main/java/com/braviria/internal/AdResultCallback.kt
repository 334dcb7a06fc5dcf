/*
 * Turns a load result into controller state and a main-thread notification. An error sets ERROR
 * and posts the failure notifier. Otherwise bidInfo must be non-null; it is stored before the
 * state becomes READY, then the loaded notifier is posted.
 */
package com.braviria.internal

import com.braviria.ads.AdLoadCallback
import com.braviria.ads.AptError

internal class AdResultCallback(
    private val callback: AdLoadCallback,
    private val stateHolder: AbstractAdController,
) : (AdInfo?, AptError?) -> Unit {
    override fun invoke(
        bidInfo: AdInfo?,
        error: AptError?,
    ) {
        if (error != null) {
            try {
                stateHolder.state = AdState.ERROR
                MainThreadUtils.runOnMainThread(AdFailedLoadNotifier(callback, error))
            } catch (e: Exception) {
                // Exceptions thrown while setting state or dispatching are logged, never rethrown
                // to the caller.
                LogCategory.ADS.e(e, AdConsumerErrorMessage)
            }
        } else {
            stateHolder.bid = bidInfo!!
            stateHolder.state = AdState.READY

            try {
                MainThreadUtils.runOnMainThread(AdLoadedNotifier(callback, stateHolder))
            } catch (e: Exception) {
                LogCategory.ADS.e(e, AdLoadedConsumerErrorMessage)
            }
        }
    }
}
