/*
 * Base for ad controllers that load an ad into a bid, show it in BraviriaActivity, and release it
 * afterwards. loadAd checks that the SDK is initialized and that a WebView is available, then
 * starts the load on the ads coroutine scope. show checks the state and the bid, packs the bid
 * parameters and a listener into a bundle, and starts the activity. release reports a loss for a
 * ready ad that was never shown, cancels the bid and drops the callback. The atomic flags make
 * sure that cancelling and loss reporting each happen at most once.
 */
package com.braviria.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.braviria.Braviria
import com.braviria.ads.AdLoadCallback
import com.braviria.ads.AdRequest
import com.braviria.ads.Advertising
import com.braviria.internal.ads.ui.BraviriaActivity
import com.safedk.android.utils.Logger
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal abstract class AbstractAdController : Advertising, KoinComponent {
    protected abstract val adType: AdType

    /**
     * Injected lazily through getKoin, so it comes from the SDK's own container rather than any
     * global Koin instance.
     */
    val adsScope: AdsCenterScope by inject()

    val deviceInfo: DeviceInfo by inject()

    val typeScope: AdInfoHolder by inject()
    val sessionManager: SessionManager by inject()

    /**
     * canShowAd reads this without a lock, and load results can write it from other threads, so
     * the field is volatile to make writes visible to every thread.
     */
    @Volatile
    var state = AdState.NEW

    @Volatile
    var bid: AdInfo? = null

    /**
     * This is a one-shot guard for cancelBid, and it is never reset.
     */
    val bidCancelled = AtomicBoolean(false)

    val loadStarted = AtomicBoolean(false)

    val destroyed = AtomicBoolean(false)

    /**
     * reportLoss sets this before it checks for a bid, so a call made while bid is null still uses
     * up the single report.
     */
    val lossReported = AtomicBoolean(false)

    var adCallback: AdCallback? = null

    /**
     * Both conditions are required, so READY with a null bid still returns false.
     */
    override fun canShowAd(): Boolean {
        return state == AdState.READY && bid != null
    }

    override fun getKoin(): Koin {
        return sdkKoin()
    }

    @Synchronized
    override fun show(activity: Activity) {
        // ERROR, SHOWING and FINISHED each fail with their own error, and any other state falls
        // through to the bid check.
        when (state) {
            AdState.ERROR -> {
                adCallback?.onAdFailedPlay(AdInvalidStateError())
                return
            }

            AdState.SHOWING -> {
                adCallback?.onAdFailedPlay(AdAlreadyShowingError())
                return
            }

            AdState.FINISHED -> {
                adCallback?.onAdFailedPlay(AdAlreadyShownError())
                return
            }

            else -> {
                // Do nothing
            }
        }

        val info = bid

        // For example, calling show before a bid has arrived moves the state to ERROR, so later
        // calls to show fail with AdInvalidStateError.
        if (info == null) {
            state = AdState.ERROR

            adCallback?.onAdFailedPlay(AdNotLoadedError())

            return
        }

        // The state is set before the activity starts, so a second synchronized call to show hits
        // the SHOWING branch.
        state = AdState.SHOWING

        val intentParams = BidIntentParams(info.bidId, info.withOmidSdk)

        val adLoadListener = AdLoadListener(this, adCallback)

        val bundle = Bundle()

        bundle.putString("fragment", intentParams.targetClass.name)
        bundle.putParcelable("activity_settings", intentParams.config)

        // This adds the listener to the args bundle itself. The listener carries this controller
        // and whatever adCallback is set at this moment.
        val data = intentParams.args.apply {
            putParcelable("callback", adLoadListener)
        }

        bundle.putBundle("data", data)

        val intent = Intent(activity, BraviriaActivity::class.java)

        // The fragment name, settings and data all reach the activity nested under this single
        // extra.
        intent.putExtra("extras", bundle)

        safeDkStartActivity(activity, intent)
    }

    override fun release() {
        // Holding the lock on the same monitor as show keeps release from interleaving with a show
        // in progress.
        synchronized(this) {
            if (state == AdState.READY) {
                // Only an ad that loaded but was never shown counts as a skipped loss.
                reportLoss(CloseReason.SKIP_SHOWING)
            }

            cancelBid()

            adCallback = null
        }
    }

    /**
     * This method is not synchronized. Precondition failures go to the callback on the main thread
     * and leave the state unchanged.
     */
    fun loadAd(request: AdRequest?, callback: AdLoadCallback) {
        val braviria = Braviria.instance as BraviriaImpl

        if (!braviria.isInitialized) {
            val error = AdLoadError()

            LogCategory.ADS.e(error, AdvertisingLoadErrorMessage)

            MainThreadUtils.runOnMainThread(
                action = AdLoadFailedAction(
                    callback = callback,
                    error = error,
                ),
            )

            return
        }

        if (!deviceInfo.isWebViewAvailable()) {
            val error = AdError()

            LogCategory.ADS.e(error, AdLoadErrorMessage)

            MainThreadUtils.runOnMainThread(
                action = AdFailedLoadTask(
                    callback = callback,
                    error = error,
                ),
            )

            return
        }

        state = AdState.LOADING

        // The scope comes from the Braviria instance rather than from the injected adsScope field.
        val scope = braviria.adsScope.value

        val adType = this.adType

        // The result callback gets this controller as its state holder, together with the caller's
        // load callback.
        val adCallback = AdResultCallback(
            callback = callback,
            stateHolder = this,
        )

        // The method returns at once, and the result arrives through adCallback once the coroutine
        // finishes.
        scope.launch { scope.loadAd(adType, request, adCallback) }
    }

    fun cancelBid() {
        // The flag is set even when no bid exists yet, so a bid that arrives later is not released
        // here.
        if (!bidCancelled.compareAndSet(false, true)) {
            return
        }

        val bidInfo = bid ?: return

        val scope = adsScope

        val bid = bidInfo.bidId

        scope.releaseBid(bid)
    }

    fun reportLoss(reason: CloseReason) {
        val info = bid

        if (!lossReported.compareAndSet(false, true) || info == null) {
            return
        }

        val scope = adsScope

        val bid = info.bidId
        val lossUrls = info.lossUrls
        val payload = info.serverPayload

        scope.reportLoss(reason, bid, lossUrls, payload)
    }

    companion object {
        @JvmStatic
        fun safeDkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is logged and then ignored without starting anything.
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
