/*
 * Connects the Braviria ad SDK to AppLovin MAX mediation, so that MAX can drive Braviria rewarded
 * and interstitial ads through a single adapter. MAX first calls initialize, which starts the
 * shared SDK once through BraviriaCenter. Later load calls each build an AdRequest from MAX's
 * response parameters, and the loaded ad is kept in a volatile field. Show calls read that field,
 * attach a show listener and translate the SDK callbacks into MAX listener calls. onDestroy sets a
 * flag that load callbacks still in flight check, then detaches and releases whatever ads are
 * held.
 */
package com.elneren.adapters.custom.braviria

import android.app.Activity
import android.content.Context

import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdLoadCallback
import com.braviria.ads.InterstitialAdShowListener
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdLoadCallback
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.bidResponse
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.mediationNetwork

/**
 * Bridges the Braviria SDK into AppLovin MAX mediation for rewarded and interstitial formats.
 * Each instance holds at most one loaded ad per format, and a later load replaces the reference
 * without releasing the earlier one.
 */
class BraviriaMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxRewardedAdapter, MaxInterstitialAdapter {

    /**
     * Identity hash of this adapter, used as the "[refId]" prefix in log messages so that lines
     * from several adapter instances can be told apart.
     */
    private val refId: Int = System.identityHashCode(this)
    /**
     * Set on every rewarded load from the MAX placement id, read only for log text in the show
     * path, and cleared in onDestroy.
     */
    private var rewardedInstanceId: String? = null
    private var interstitialInstanceId: String? = null

    @Volatile
    private var rewardedAd: RewardedAd? = null

    @Volatile
    private var interstitialAd: InterstitialAd? = null

    /**
     * Set first thing in onDestroy; load callbacks that arrive afterwards check it, release their
     * ad instead of storing it, and stay silent toward MAX.
     */
    @Volatile
    private var isDestroyed: Boolean = false

    /**
     * Returning true asks MAX to run initialize on the UI thread.
     */
    override fun shouldInitializeOnUiThread(): Boolean {
        return true
    }

    override fun initialize(
        initParameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        listener: MaxAdapter.OnCompletionListener?
    ) {

        BraviriaCenter.log(TAG, "[$refId] Initializing MediationAdapter")

        // Privacy settings are pushed before the already-initialized check, so every initialize
        // call forwards MAX's current consent values, even when the SDK is already running.
        BraviriaCenter.updateUserPrivacySettings(initParameters)

        // SDK state is shared through BraviriaCenter, so a later adapter instance reports success
        // at once without starting the SDK again.
        if (BraviriaCenter.isInitialized) {
            BraviriaCenter.log(TAG, "[$refId] MediationAdapter is initialized")
            listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        // Prefers the activity's application context and falls back to the adapter base's
        // applicationContext; initialization fails only when both are null.
        val context: Context? = activity?.applicationContext ?: applicationContext
        if (context == null) {
            val failureMsg = "[$refId] Couldn't initialize adapter, cause: context is null."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failureMsg)
            return
        }

        BraviriaCenter.log(TAG, "[$refId] initParams: ${initParameters?.toString()}")

        if (initParameters == null) {
            val failureMsg =
                "[$refId] Couldn't initialize adapter, cause: MaxAdapterInitializationParameters is null."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failureMsg)
            return
        }

        // Reads the "app_id" server parameter; a missing bundle, a missing key and an empty value
        // all lead to INITIALIZED_FAILURE.
        val appId = initParameters.serverParameters?.getString(APP_ID)
        if (appId.isNullOrEmpty()) {
            val failureMsg =
                "[$refId] Couldn't initialize adapter, cause: app_id is null or empty."
            listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failureMsg)
            BraviriaCenter.log(TAG, failureMsg)
            return
        }

        try {
            BraviriaCenter.log(TAG, "[$refId] Start Apptimis SDK initializing")

            // isInitialized is read again right after this call returns, so if the SDK has not
            // marked itself ready by then, MAX receives NOT_INITIALIZED rather than a failure
            // status.
            BraviriaCenter.initialize(context, appId)

            val status = if (BraviriaCenter.isInitialized) {
                MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS
            } else {
                MaxAdapter.InitializationStatus.NOT_INITIALIZED
            }

            val log = if (BraviriaCenter.isInitialized) {
                "initialized"
            } else {
                "not initialized"
            }

            // The message passed to MAX here is the plain "initialized" or "not initialized" text,
            // without the refId prefix.
            listener?.onCompletion(status, log)
        } catch (ex: Exception) {
            val failureMsg =
                "[$refId] Couldn't initialize Braviria SDK, cause: ${ex.message}"
            BraviriaCenter.log(TAG, failureMsg, ex)
            listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failureMsg)
        }
    }

    /**
     * Delegates to BraviriaCenter, so the value reported is whatever the shared SDK wrapper
     * returns.
     */
    override fun getSdkVersion(): String {
        return BraviriaCenter.getSdkVersion()
    }

    override fun getAdapterVersion(): String {
        return "0.1.0"
    }

    /**
     * Checks run in this order: SDK not ready gives NOT_INITIALIZED, null parameters give
     * INVALID_CONFIGURATION, and a blank placement id gives INVALID_CONFIGURATION; only then is a
     * request sent. Every failure is reported once through rewardedListener.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        rewardedListener: MaxRewardedAdapterListener?
    ) {
        if (!BraviriaCenter.isInitialized) {
            val failureMsg =
                "[$refId] Couldn't load RewardedAd, cause: Braviria SDK is not initialized yet."
            BraviriaCenter.log(TAG, failureMsg)
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            val failureMsg =
                "[$refId] Couldn't load RewardedAd, cause: MaxAdapterResponseParameters is null."
            BraviriaCenter.log(TAG, failureMsg)
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The field is assigned before validation, so a load with an empty placement id still
        // overwrites the id used in later show logs; the local copy lets the null check smart-cast
        // for use in the request and callbacks.
        rewardedInstanceId = parameters.thirdPartyAdPlacementId
        val instanceId = rewardedInstanceId

        if (instanceId.isNullOrEmpty()) {
            val failureMsg =
                "[$refId] Couldn't load RewardedAd, cause: instanceId is null or empty."
            BraviriaCenter.log(TAG, failureMsg)
            rewardedListener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The request carries the MAX placement id as instanceName, tags AppLovin as the mediation
        // network, and passes along the bid response taken from the parameters.
        val adRequest = AdRequest {
            instanceName = instanceId
            mediationNetwork = AdSystem.APPLOVIN
            bidResponse = parameters.bidResponse
        }

        BraviriaCenter.log(
            TAG,
            "[$refId] Loading RewardedAd $instanceId, waterfallId: ${adRequest.auctionId}"
        )

        // The result arrives asynchronously, possibly after onDestroy, which is why both callbacks
        // consult isDestroyed.
        RewardedAd.load(
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(advertising: RewardedAd) {
                    if (!isDestroyed) {
                        BraviriaCenter.log(
                            TAG,
                            "[$refId] RewardedAd $instanceId loading is success."
                        )
                        // Replaces any previously loaded rewarded ad reference without releasing
                        // it, and MAX is told the ad is loaded only after the field is set, so an
                        // immediate show can find it.
                        rewardedAd = advertising
                        rewardedListener?.onRewardedAdLoaded()
                    } else {
                        BraviriaCenter.log(
                            TAG,
                            "[$refId] RewardedAd $instanceId was loaded and destroyed."
                        )
                        advertising.release()
                    }
                }

                // The failure is always logged, but MAX is notified only while the adapter is
                // still alive, so a destroyed adapter never calls back into MAX.
                override fun onAdFailedLoad(error: AptError) {
                    BraviriaCenter.log(
                        TAG,
                        "[$refId] RewardedAd $instanceId loading is failed",
                        error
                    )
                    if (!isDestroyed) {
                        rewardedListener?.onRewardedAdLoadFailed(error.toApplovinError())
                    }
                }
            }
        )
    }

    /**
     * Guards run in order: no stored ad gives NOT_INITIALIZED, canShowAd false gives NO_FILL, and
     * a null activity gives MISSING_ACTIVITY. For example, a loaded but unready ad with a null
     * activity reports NO_FILL, because the content check comes first.
     */
    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        val ad = rewardedAd

        if (ad == null) {
            val failureMsg =
                "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: ad is null."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (!ad.canShowAd()) {
            val failureMsg =
                "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: there is not content."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.NO_FILL)
            return
        }

        if (activity == null) {
            val failureMsg =
                "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: Activity is null."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        // A new show listener is attached on every show call and replaces the earlier one, so
        // callbacks go to the listener passed to the latest show.
        ad.setOnAdShowListener(object : RewardedAdShowListener() {

            // Tracks whether the display callback fired, so a playback failure after display can
            // also close the ad on the MAX side.
            private var wasDisplayed = false

            override fun onAdDisplayed(advertising: RewardedAd) {
                wasDisplayed = true
                listener?.onRewardedAdDisplayed()
            }

            override fun onAdClicked(advertising: RewardedAd) {
                BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId was clicked")
                listener?.onRewardedAdClicked()
            }

            // The reward is granted before the hidden event; when reward is null,
            // MaxRewardImpl.createDefault() is used, so completion always grants some reward.
            override fun onAdFinished(advertising: RewardedAd) {
                BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId was finished")
                listener?.onUserRewarded(reward ?: MaxRewardImpl.createDefault())
                listener?.onRewardedAdHidden()
            }

            // A failure before display reports only the display failure, while a failure after
            // display also sends onRewardedAdHidden so MAX sees the ad close.
            override fun onAdFailedPlay(advertising: RewardedAd, error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[$refId] RewardedAd $rewardedInstanceId playing is failed",
                    error
                )

                listener?.onRewardedAdDisplayFailed(error.toApplovinError())
                if (wasDisplayed) {
                    listener?.onRewardedAdHidden()
                }
            }
        })

        BraviriaCenter.log(
            TAG,
            "[$refId] RewardedAd $rewardedInstanceId try to show content"
        )

        ad.show(activity)
    }

    /**
     * Mirrors loadRewardedAd: the same guards in the same order map to the same errors, and the
     * same AdRequest fields are used, but results go to the interstitial listener.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        interstitialListener: MaxInterstitialAdapterListener?
    ) {
        if (!BraviriaCenter.isInitialized) {
            val failureMsg =
                "[$refId] Couldn't load InterstitialAd, cause: Braviria SDK is not initialized yet."
            BraviriaCenter.log(TAG, failureMsg)
            interstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            val failureMsg =
                "[$refId] Couldn't load InterstitialAd, cause: MaxAdapterResponseParameters is null."
            BraviriaCenter.log(TAG, failureMsg)
            interstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // As in the rewarded path, this overwrites the stored id before it is checked for
        // blankness.
        interstitialInstanceId = parameters.thirdPartyAdPlacementId
        val instanceId = interstitialInstanceId

        if (instanceId.isNullOrEmpty()) {
            val failureMsg =
                "[$refId] Couldn't load InterstitialAd, cause: instanceId is null or empty."
            BraviriaCenter.log(TAG, failureMsg)
            interstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        val adRequest = AdRequest {
            instanceName = instanceId
            mediationNetwork = AdSystem.APPLOVIN
            bidResponse = parameters.bidResponse
        }

        BraviriaCenter.log(
            TAG,
            "[$refId] Loading InterstitialAd $instanceId, waterfallId: ${adRequest.auctionId}"
        )

        InterstitialAd.load(
            adRequest,
            object : InterstitialAdLoadCallback() {
                // As in the rewarded path, an ad that arrives after onDestroy is released at once.
                override fun onAdLoaded(advertising: InterstitialAd) {
                    BraviriaCenter.log(
                        TAG,
                        "[$refId] InterstitialAd $instanceId loading is success, isDestroyed: ${isDestroyed}"
                    )

                    if (isDestroyed) {
                        advertising.release()
                        return
                    }
                    // Overwrites any earlier interstitial reference without releasing it, then
                    // notifies MAX.
                    interstitialAd = advertising
                    interstitialListener?.onInterstitialAdLoaded()
                }

                // Logged unconditionally; forwarded to MAX only while isDestroyed is false.
                override fun onAdFailedLoad(error: AptError) {
                    BraviriaCenter.log(
                        TAG,
                        "[$refId] InterstitialAd $instanceId loading is failed",
                        error
                    )
                    if (!isDestroyed) {
                        interstitialListener?.onInterstitialAdLoadFailed(error.toApplovinError())
                    }
                }
            }
        )
    }

    /**
     * Same guard order and error mapping as showRewardedAd: null ad gives NOT_INITIALIZED, not
     * ready gives NO_FILL, and a missing activity gives MISSING_ACTIVITY.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener?
    ) {
        val ad = interstitialAd

        if (ad == null) {
            val failureMsg =
                "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: ad is null."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onInterstitialAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (!ad.canShowAd()) {
            val failureMsg =
                "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: there is not content."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL)
            return
        }

        if (activity == null) {
            val failureMsg =
                "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: Activity is null."
            BraviriaCenter.log(TAG, failureMsg)
            listener?.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        ad.setOnAdShowListener(object : InterstitialAdShowListener() {

            // Same purpose as in the rewarded listener: it decides whether a play failure must
            // also send onInterstitialAdHidden.
            private var wasDisplayed = false

            override fun onAdDisplayed(advertising: InterstitialAd) {
                wasDisplayed = true
                listener?.onInterstitialAdDisplayed()
            }

            override fun onAdClicked(advertising: InterstitialAd) {
                BraviriaCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId was clicked"
                )

                listener?.onInterstitialAdClicked()
            }

            // Interstitials grant no reward, so finishing maps straight to the hidden event.
            override fun onAdFinished(advertising: InterstitialAd) {
                BraviriaCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId was finished"
                )

                listener?.onInterstitialAdHidden()
            }

            // Display failure is always reported; the hidden event follows only if the ad had
            // already been displayed.
            override fun onAdFailedPlay(advertising: InterstitialAd, error: AptError) {
                BraviriaCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId playing is failed",
                    error
                )

                listener?.onInterstitialAdDisplayFailed(error.toApplovinError())
                if (wasDisplayed) {
                    listener?.onInterstitialAdHidden()
                }
            }
        })

        BraviriaCenter.log(
            TAG,
            "[$refId] InterstitialAd $interstitialInstanceId try to show content"
        )

        ad.show(activity)
    }

    /**
     * Setting the flag first means load callbacks that finish during or after teardown release
     * their ad instead of storing it in fields that are about to be cleared.
     */
    override fun onDestroy() {
        isDestroyed = true
        BraviriaCenter.log(TAG, "[$refId] onDestroy called")
        rewardedInstanceId = null
        interstitialInstanceId = null

        rewardedAd?.let { ad ->
            BraviriaCenter.log(TAG, "[$refId] Destroy RewardedAd: isReady - ${ad.canShowAd()}")

            // The show listener is detached before release, so the released ad has no listener
            // left to relay callbacks to MAX.
            ad.setOnAdShowListener(null)
            ad.release()
        }

        // Clearing the reference makes any show call after destroy fail with NOT_INITIALIZED.
        rewardedAd = null

        interstitialAd?.let { ad ->
            BraviriaCenter.log(
                TAG,
                "[$refId] Destroy InterstitialAd: isReady - ${ad.canShowAd()}"
            )

            ad.setOnAdShowListener(null)
            ad.release()
        }

        // Same teardown as for the rewarded ad: after this, showInterstitialAd reports
        // NOT_INITIALIZED.
        interstitialAd = null
    }

    companion object {
        private const val TAG: String = "BraviriaMaxAdapter"

        /**
         * Key looked up in MAX server parameters during initialize to obtain the Braviria app id.
         */
        private const val APP_ID = "app_id"
    }
}
