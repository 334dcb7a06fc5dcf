/*
 * Relays an ad's lifecycle callbacks to its controller. It updates the controller's state and
 * flags, counts shown ads and errors in the current session, launches reporting work in the
 * controller's ads scope, and posts the matching close, dismiss or error action to the main
 * thread. The atomic loadStarted and destroyed flags keep the one-time steps from repeating.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.internal.ads.AdResultReceiver
import kotlinx.coroutines.launch

internal class AdLoadListener(
    private val adLoader: AbstractAdController,
    callback: AdCallback?,
) : AdResultReceiver(callback) {

    override fun onLoaded() {
        // The compareAndSet lets the view notification and the adsShown count happen once per
        // controller, even if this callback fires again.
        if (adLoader.loadStarted.compareAndSet(false, true)) {
            adLoader.bid?.let {
                val adsCenter = adLoader.adsScope
                adsCenter.launch { NotifyAdViewAction(adsCenter, it)() }
            }
            val sessionManager = adLoader.sessionManager
            // Session counters are plain increments, so they are guarded by the manager's lock,
            // which startSession also holds when it replaces the session.
            synchronized(sessionManager) {
                sessionManager.session.adsShown++
            }
            MainThreadUtils.runOnMainThread(AdCloseAction(this))
        }
    }

    override fun onClosed() {
        if (adLoader.state == AdState.ERROR) {
            val sessionManager = adLoader.sessionManager
            synchronized(sessionManager) {
                sessionManager.session.adsErrors++
            }
        }
        // onError sets ERROR first, so a close after an error only counts the error and skips
        // finishing and dismissal.
        if (adLoader.state != AdState.ERROR) {
            adLoader.state = AdState.FINISHED
            adLoader.cancelBid()
            MainThreadUtils.runOnMainThread(AdDismissAction(this))
        }
    }

    override fun onError(error: AptError) {
        adLoader.state = AdState.ERROR
        LogCategory.ADS.logError(error, ShowAdErrorMessage(adLoader))
        if (adLoader.destroyed.compareAndSet(false, true)) {
            adLoader.bid?.let {
                val adsCenter = adLoader.adsScope
                adsCenter.launch { ReportAdErrorSuspend(adsCenter, it, error)() }
            }
        }
        // A loss is reported only if onLoaded never claimed loadStarted.
        if (!adLoader.loadStarted.get()) {
            adLoader.reportLoss(CloseReason.CACHE_ERROR)
        }
        adLoader.cancelBid()
        MainThreadUtils.runOnMainThread(AdErrorAction(this, error))
    }
}
