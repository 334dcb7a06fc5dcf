/*
 * Reacts to every page-finished value from the fragment. It may post a delayed resume task and
 * then signals the result receiver. When the fragment's arguments ask for it, it builds and starts
 * an IAB Open Measurement (OMID) session on the fragment's web view. Last, it dispatches a
 * ReadyEvent. It shares state with AdFragment through the orientationHandled and destroyed atomic
 * flags, the handler, the result receiver and activeAd.
 */
package com.braviria.internal

import android.webkit.WebView
import com.iab.omid.library.mygames.Omid
import com.iab.omid.library.mygames.adsession.AdSession
import com.iab.omid.library.mygames.adsession.AdSessionConfiguration
import com.iab.omid.library.mygames.adsession.AdSessionContext
import com.iab.omid.library.mygames.adsession.CreativeType
import com.iab.omid.library.mygames.adsession.ImpressionType
import com.iab.omid.library.mygames.adsession.Owner
import com.iab.omid.library.mygames.adsession.Partner
import kotlinx.coroutines.flow.FlowCollector

internal class OmidSessionCollector(
    private val fragment: AdFragment,
) : FlowCollector<Pair<WebView, String>> {

    override suspend fun emit(value: Pair<WebView, String>) {
        if (!fragment.orientationHandled.get()) {
            // Falls back to 5 * 1000L, which is 5000, when the config or its
            // eventsTemplateReadyTimeout is missing; the same value is passed to the task and used
            // as the post delay.
            val autoclickTimeout = fragment.tracker.value.remoteConfig?.eventsTemplateReadyTimeout?.value
                ?: 5 * 1000L
            val delayedJob = DelayedResumeTask(fragment, autoclickTimeout)
            fragment.handler.postDelayed(delayedJob, autoclickTimeout)
        }
        // This is sent on every emission, before any OMID work, with result code 0 and no bundle.
        fragment.resultReceiver.value.send(0, null)
        var activeSession: AdSessionHolder? = null
        // requireArguments throws when the fragment has no arguments; a missing with_omid key
        // reads as false, and then no OMID work is done.
        if (fragment.requireArguments().getBoolean("with_omid")) {
            // Resolves the lazily injected Omid helper before the session is built
            fragment.scopeProvider.value
            val webView = fragment.getWebView()
            activeSession = if (!Omid.isActive()) {
                LogCategory.ADS.warn(OmidInactiveMessage)
                null
            } else {
                // Any Throwable thrown while building the context, the configuration or the
                // session is logged and leaves no session, so the collector keeps going.
                try {
                    val context = AdSessionContext.createJavascriptAdSessionContext(
                        /* partner = */ fragment.partner,
                        /* webView = */ webView,
                        /* contentUrl = */ null,
                        /* customReferenceData = */ null,
                    )
                    // Impressions and media events are both owned by JavaScript in the ad page,
                    // not by native code.
                    val config = AdSessionConfiguration.createAdSessionConfiguration(
                        /* creativeType = */ CreativeType.VIDEO,
                        /* impressionType = */ ImpressionType.DEFINED_BY_JAVASCRIPT,
                        /* impressionOwner = */ Owner.JAVASCRIPT,
                        /* mediaEventsOwner = */ Owner.JAVASCRIPT,
                        /* isolateVerificationScripts = */ false,
                    )
                    val session = AdSession.createAdSession(config, context)
                    session.registerAdView(webView)
                    AdSessionHolder(session = session)
                } catch (t: Throwable) {
                    LogCategory.ADS.error(t, OmidErrorMessageLambda)
                    null
                }
            }
            activeSession?.let(::startOmidSession)
            // This is assigned even when the value is null, so an inactive or failed OMID attempt
            // clears any earlier activeAd.
            fragment.activeAd = activeSession
        }
        // Dispatched only once, and only while the fragment is resumed
        if (fragment.isResumed && fragment.destroyed.compareAndSet(false, true)) {
            fragment.viewModel.dispatchEvent(ReadyEvent())
        }
    }

    private fun startOmidSession(holder: AdSessionHolder) {
        LogCategory.ADS.info(OmidSessionStartedMessage)
        holder.session.start()
    }
}
