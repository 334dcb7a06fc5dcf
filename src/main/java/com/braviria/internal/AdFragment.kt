/*
 * Hosts the ad inside a WebView on top of the video player it extends, and turns player callbacks,
 * lifecycle changes and configuration changes into view-model events. It uses injected WebView
 * clients and bridges, and resolves them from the SDK's own Koin instance. Each distinct ad
 * emitted by the view model's adState gets a new OMID ad session, kept in activeAd until releaseAd
 * finishes it. onViewCreated configures the WebView and launches every collector before loadAd
 * starts the flow. Outcomes go back through the ResultReceiver passed as the "callback" argument,
 * with code 1 when the video is ready, 2 on teardown while the activity finishes, 3 with an
 * "error" bundle, and 4 on a click.
 */
package com.braviria.internal

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import com.braviria.R
import com.braviria.ads.AptError
import com.iab.omid.library.mygames.adsession.Partner

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Hosts the ad WebView and forwards player events to the view model.
 */
internal class AdFragment : VideoFragment(R.layout.braviria_fragment_ads_layout), KoinComponent {

    /**
     * Main-looper handler that scheduleRefresh posts to.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Needs the fragment's view, so it can only be read between onViewCreated and onDestroyView.
     */
    val containerLayout by lazy { requireNotNull(requireView().findViewById<FrameLayout>(R.id.braviria_ads_container)) }
    /**
     * Resolved once and then reused; after destroyWebView the same destroyed instance stays cached
     * here.
     */
    internal val webView by lazy(WebViewLookup(this))
    /**
     * Only touched through the finished() extension below.
     */
    val tracker: Lazy<RemoteConfigReader> = inject()
    private val adapters: List<WebViewBridge> by inject(QualifierNames.WEB_VIEW_BRIDGES)
    /**
     * Built with AdInfoHolder.ADS_DIR as its parameter; the Lazy gives the WebView and every
     * bridge the same client instance.
     */
    val webViewClient: Lazy<AssetWebViewClient> = inject(WebFileLoaderModule.webFileLoaderQualifier) { parametersOf(AdInfoHolder.ADS_DIR) }
    val webChromeClient: Lazy<AdWebChromeClient> = inject()
    /**
     * Non-synchronized lazy, so it must only be first read on the main thread.
     */
    val viewModel: VideoViewModel by lazy(LazyThreadSafetyMode.NONE, FragmentViewModelProvider(this, { this }, BidIdParameters(this)))
    val scopeProvider: Lazy<OmidActivator> = inject()
    /**
     * Reset to false each time a new ad arrives; orientationHandled is also reset then and later
     * set by finished().
     */
    val destroyed = AtomicBoolean(false)
    val orientationHandled = AtomicBoolean(false)
    /**
     * Throws on first access if the arguments hold no "callback" receiver.
     */
    val resultReceiver: Lazy<ResultReceiver> = lazy { requireNotNull(requireArguments().getParcelable<ResultReceiver>("callback")) }
    /**
     * Every orientation change it reports schedules a delayed configuration refresh; onStart
     * enables it and onStop disables it.
     */
    private val orientationDetector by lazy { OrientationListener(requireContext()) { scheduleRefresh() } }
    /**
     * Session of the ad on screen, or null once releaseAd has run or before any ad has loaded.
     */
    var activeAd: AdSessionHolder? = null
    /**
     * Partner identity passed to every OMID session this fragment creates.
     */
    val partner: Partner by lazy { Partner.createPartner("mygames", "0.1.0") }

    /** The playback position in ms that the start and stop events carry. */
    val currentVolume: Int
        get() = currentPosition.coerceAtLeast(0)

    /** The volume that unmute restores. */
    val unmuteVolume: Int
        get() = lastVolume

    /**
     * Reads and writes the player's inherited looping flag.
     */
    var loopingEnabled: Boolean
        get() = looping
        set(value) {
            looping = value
        }

    /**
     * Writes the player's inherited volume.
     */
    fun applyVolume(value: Int) {
        volume = value
    }

    /**
     * Playback counts as active only while the fragment is resumed.
     */
    fun isPlaybackActive(): Boolean = isResumed

    fun getWebView(): WebView = webView

    /** The ad is ready: the template-ready wait that tracker times ends. */
    private fun Lazy<RemoteConfigReader>.finished() = orientationHandled.set(true)

    /**
     * Makes every inject() call in this class resolve from the SDK's Koin instance.
     */
    override fun getKoin(): Koin = sdkKoin()

    /**
     * Stops displaying the current ad.
     */
    fun releaseAd() {
        // Returns at once when no session is active, so a second call, such as the one from
        // onDestroyView, changes nothing.
        val holder = activeAd ?: return
        LogCategory.ADS.log(OmidFinishedMessage)
        holder.session.finish()
        activeAd = null
        // The WebView leaves the layout at once, but destroyWebView only runs 1000 ms later on a
        // new main-looper handler.
        containerLayout.removeView(webView)
        Handler(Looper.getMainLooper()).postDelayed(
            {
                destroyWebView()
            },
            1_000,
        )
    }

    /**
     * Calls are not merged: each change posts its own refresh after 500 ms, and each refresh
     * dispatches only if a value really differs.
     */
    private fun scheduleRefresh() {
        handler.postDelayed({ refreshConfiguration() }, 500)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        scheduleRefresh()
    }

    /**
     * Releases the session first; code 2 and the native error event are sent only when the
     * activity is finishing, so recreating the view for a configuration change reports nothing.
     */
    override fun onDestroyView() {
        releaseAd()
        if (activity?.isFinishing == true) {
            resultReceiver.value.send(2, null)
            viewModel.dispatchEvent(AptErrorEvent(ScriptType.NATIVE, null))
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume events are sent after the superclass has handled the lifecycle step.
        viewModel.dispatchEvent(NativeSourceEvent())
    }

    override fun onResume() {
        super.onResume()
        viewModel.dispatchEvent(NativeSource())
    }

    override fun onStart() {
        super.onStart()
        // The listener is enabled only when the device can report orientation.
        if (orientationDetector.canDetectOrientation()) {
            orientationDetector.enable()
        }
    }

    override fun onStop() {
        super.onStop()
        orientationDetector.disable()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the callback is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            BackPressCallback(),
        )
        with(webView) {
            setBackgroundColor(Color.TRANSPARENT)
            this.webViewClient = this@AdFragment.webViewClient.value
            this.webChromeClient = this@AdFragment.webChromeClient.value
            // JavaScript, file access and DOM storage let the ad page run from local files;
            // multiple-window support routes window.open() through the chrome client.
            with(settings) {
                javaScriptEnabled = true
                allowFileAccess = true
                domStorageEnabled = true
                setSupportMultipleWindows(true)
            }

            // Each bridge receives the same WebView, client and view model.
            adapters.forEach { adapter ->
                adapter.attach(this, this@AdFragment.webViewClient.value, viewModel)
            }
        }
        with(viewModel) {
            // Seeding the current orientation and rotation makes refreshConfiguration dispatch
            // only on a real change.
            orientation = resources.getOrientation()
            playbackState = requireContext().getDeviceRotation()
            // Null messages and controls are ignored.
            messages.observe(
                viewLifecycleOwner,
                FunctionObserver { it?.let(HtmlContentLoadedHandler(this@AdFragment)) },
            )
            controls.observe(viewLifecycleOwner, FunctionObserver { it?.let(VideoLoadedHandler(this@AdFragment)) })
        }
        // Each collector follows one source: page loads, player events, window.open() urls,
        // blocked navigations and WebView crashes.
        with(viewLifecycleOwner.lifecycleScope) {
            // These collectors live in the view's scope and are cancelled in onDestroyView.
            launch { PlaybackCollectorJob(this@AdFragment)() }
            launch { CollectAdStateAction(this@AdFragment)() }
            launch { AdFragmentStateCollector(this@AdFragment)() }
            launch { EventCollectorJob(this@AdFragment).collectUrls() }
            launch { PlayerStateCollector(this@AdFragment).collectPlayerState() }
            launch {
                // A url that the ad opens is its click.
                viewModel.eventFlow.filter { it is JsContentSource }.collect { resultReceiver.value.send(4, null) }
            }
        }

        // Runs in the fragment's scope, not the view's, and distinctUntilChanged opens a session
        // only when an equal ad has not just been handled.
        lifecycleScope.launch {
            viewModel.adState.map { state -> state as? AdUnitState.InAd }.filterNotNull()
                .map { state -> state.ad }
                .distinctUntilChanged().collect { ad ->
                    destroyed.set(false)
                    // Flags are cleared for every new ad.
                    orientationHandled.set(false)

                    LogCategory.ADS.log { LogMessage(AdLoadedContext(ad), AdPlaybackStartedMessage) }
                    LogCategory.ADS.log(StartingSessionMessage)

                    // The session uses the container as its main overlay view and is stored in
                    // activeAd right after it starts on the WebView.
                    val adSession = AdSession.createNativeAdSession(
                        partner,
                        ad,
                        VideoOverlays.fromMain(containerLayout),
                    )
                    adSession.start(webView)
                    activeAd = AdSessionHolder(adSession)
                    // VastLinear registers the WebView for measurement now, and VastNonLinear
                    // destroys it at once; JsAd and Vpaid are measured later, when scriptState
                    // reports STARTED.
                    when (ad) {
                        is Ad.JsAd -> {}

                        is Ad.VastLinear -> {
                            tracker.finished()

                            adSession.measurement.registerAdView(webView)
                        }

                        is Ad.VastNonLinear -> {
                            tracker.finished()

                            destroyWebView()
                        }

                        is Ad.Vpaid -> {}
                    }
                }
        }

        lifecycleScope.launch {
            // collectLatest cancels a STARTED branch that is still waiting, for example for a
            // configuration, as soon as a new script state arrives.
            viewModel.scriptState.collectLatest {
                when (it) {
                    EnumScriptType.STARTED -> {
                        // Suspends until an InAd state exists; its script must be non-null here or
                        // the !! throws.
                        val viewState = viewModel.adState.map { state ->
                            state as? AdUnitState.InAd
                        }.filterNotNull().first()
                        val ad = viewState.ad
                        val script = viewState.script!!
                        // Order of calls: start the session, register the WebView, start
                        // measurement with 100, then record the impression.
                        activeAd?.session?.start()
                        activeAd?.session?.measurement?.registerAdView(webView)
                        activeAd?.session?.measurement?.start(100)
                        activeAd?.session?.measurement?.impressionOccurred()
                        tracker.finished()

                        with(viewModel) {
                            dispatchNativeJS(
                                AdImpression(
                                    id = ad.id,
                                    programmatic = ad.programmatic,
                                    vendor = ad.vendor,
                                    campaignId = ad.campaignId,
                                ),
                            )

                            // The conversion message is only sent when the ad lists conversions.
                            if (ad.conversion.isNotEmpty()) {
                                dispatchNativeJS(
                                    NativeConversionDispatcher(
                                        safeToString = ad.toString(),
                                        appToken = ad.campaignId,
                                        eventToken = ad.campaignId,
                                        url = ad.url,
                                        country = ad.country,
                                        programmatic = ad.programmatic,
                                        conversion = ad.conversion,
                                    ),
                                )
                            }
                        }

                        // Suspends until the script reaches an InJS state that carries a
                        // configuration.
                        script.state.map { state -> state as? JSState.InJS }.filterNotNull()
                            .first {
                                it.configuration != null
                            }.let {
                                val configuration = it.configuration!!

                                // skipOffset 5 gives 5f; a skipOffset of 0 or null with duration
                                // 30 gives 30f; if both are null the result is 0f.
                                val skipOffset = configuration.skipOffset?.toFloat()?.takeIf { value -> value > 0 }
                                    ?: configuration.duration?.toFloat() ?: 0f
                                activeAd?.session?.adEvents?.loaded(
                                    skipOffset,
                                )
                            }
                    }

                    EnumScriptType.STARTED_FAILED -> {
                        finishWithError(
                            AdLoadFailed(
                                message = "VPAID",
                                details = "Could not start vpaid.",
                            ),
                        )
                    }

                    else -> {}
                }
            }
        }

        lifecycleScope.launch {
            // The ad is read once from the first state; if that state is not InAd, ad stays null
            // and every VastLinear-only branch below does nothing for this collector.
            val viewState = viewModel.adState.first()
            val ad = (viewState as? AdUnitState.InAd)?.ad
            viewModel.consentEvents.collect { consentEvents ->
                when (consentEvents) {
                    is ConsentEvent.Impression -> activeAd?.session?.adEvents?.impression()
                    is ConsentEvent.LinearChange -> (ad as? Ad.VastLinear)
                        ?.let {
                            with(consentEvents.creativeView) {
                                // Each linear change first reports the volume, then an event that
                                // depends on the view type.
                                activeAd?.session?.adEvents?.volumeChange(volume)

                                when (this) {
                                    CreativeView.COLLAPSE -> activeAd?.session?.adEvents?.overlayViewDurationChange(
                                        100f,
                                        duration,
                                    )

                                    CreativeView.EXPAND,
                                    CreativeView.EXIT_FULLSCREEN,
                                    -> videoView.let { view ->
                                        val (left, top) = intArrayOf(0, 0).apply {
                                            view.getLocationOnScreen(this)
                                        }
                                        val right = left.plus(view.width).toFloat()
                                        val bottom = top.plus(view.height).toFloat()

                                        val measurement = activeAd?.session?.measurement
                                        if (measurement != null &&
                                            RectF(left.toFloat(), top.toFloat(), right, bottom) != measurement.videoViewBounds
                                        ) {
                                            measurement.videoViewBounds = RectF(
                                                left.toFloat(),
                                                top.toFloat(),
                                                right,
                                                bottom,
                                            )
                                        }

                                        // EXPAND reports fullscreen true and EXIT_FULLSCREEN
                                        // reports false.
                                        activeAd?.session?.adEvents?.fullscreenChange(this != CreativeView.EXIT_FULLSCREEN, duration)
                                    }

                                    // These view types all report fullscreen true.
                                    CreativeView.FULLSCREEN,
                                    CreativeView.REWIND,
                                    CreativeView.MUTE,
                                    CreativeView.UNMUTE,
                                    -> activeAd?.session?.adEvents?.fullscreenChange(true, duration)

                                    CreativeView.SKIP -> {}
                                }
                            }
                        }

                    is ConsentEvent.LinearEvent -> (ad as? Ad.VastLinear)
                        ?.let {
                            with(consentEvents.impression) {
                                // Forwards the reported percent and duration as OMID progress.
                                activeAd?.session?.adEvents?.progress(
                                    percent.toFloat(),
                                    duration.toFloat(),
                                )
                            }
                        }

                    is ConsentEvent.VolumeChange -> if (ad is Ad.VastLinear) {
                        // Only for VastLinear ads; suspends for an InAd state whose script must be
                        // non-null.
                        viewModel.adState.map { state ->
                            state as? AdUnitState.InAd
                        }.filterNotNull().first().script!!
                            .dispatchNativeJS(
                                VolumeChange(consentEvents.value),
                            )
                    }

                    ConsentEvent.Completed,
                    -> (ad as? Ad.VastLinear)?.run {
                        viewModel.dispatchEvent(PartialPrefsEvent())
                        activeAd?.session?.measurement?.stop()
                        activeAd?.cancel()
                        destroyWebView()
                        LogCategory.ADS.log(AdPlaybackFinished)
                    }

                    is ConsentEvent.Error -> {
                        // The error is logged, then finishWithError sends it with code 3 if the
                        // activity is still running.
                        val error = consentEvents.error
                        LogCategory.ADS.logError(error, ErrorLogMessage(error))
                        finishWithError(error)
                    }
                }
            }
        }

        lifecycleScope.launch {
            val viewModel = viewModel
            // combine emits only once both flows have emitted, and then again on every later
            // change of either; a null error is replaced with UnavailableError.
            combine(
                viewModel.insetsUpdates,
                viewModel.errorEvents,
                ::Pair,
            ).collectLatest { (insets, e) ->
                WebContext(
                    error = e ?: UnavailableError(),
                    inset = insets,
                ).let { webContext ->
                    with(viewModel) {
                        dispatchNativeJS(webContext)
                        // Marked only after the context has been dispatched.
                        contextSent.value = true
                    }
                }
            }
        }

        requireActivity().window.decorView.apply {
            // On every insets pass the display cutout insets are saved to viewModel.bounds, and
            // then the default handling continues.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
                viewModel.bounds = v.getDisplayCutoutInsets()
                ViewCompat.onApplyWindowInsets(v, windowInsets)
            }
        }

        // kick-off flow
        with(viewModel) {
            // Called last, so the collectors above are already running when loading starts.
            loadAd()
        }
    }

    override fun onLayoutChanged(
        view: View,
        newSize: VideoSize2,
    ) {
        with(viewModel) {
            // Both flags compare the new sizes with the stored ones before they are overwritten;
            // video 1080x608 against a stored 0x0 gives one size event.
            val sizeUpdated = videoView.width != videoWidth || videoView.height != videoHeight
            val containerSizeUpdated = newSize.height != containerHeight || newSize.width != containerWidth
            videoView.let {
                videoWidth = it.width
                videoHeight = it.height
            }
            videoLeft = newSize.left
            videoTop = newSize.top
            if (sizeUpdated) {
                dispatchEvent(SizedJsSource(ScriptType.NATIVE, videoView.width, videoView.height))
            }
            containerHeight = newSize.height
            containerWidth = newSize.width
            if (containerSizeUpdated) {
                // Sent with the height first, then the width.
                dispatchEvent(JsEventWithValues(ScriptType.NATIVE, containerHeight, containerWidth))
            }
        }
    }

    private fun destroyWebView() {
        // The blank page is loaded first, then the WebView is destroyed and cannot be used again.
        webView.loadUrl("about:blank")
        webView.destroy()
    }

    /**
     * Pushes a changed orientation or device rotation to the view model.
     */
    private fun refreshConfiguration() {
        // The refresh is posted with a delay, so it can run after the fragment is detached; it
        // does nothing then.
        if (!isAdded) return

        // Failures are logged and not rethrown, since this runs from a handler callback.
        try {
            val orientation = resources.getOrientation()
            val playbackState = requireContext().getDeviceRotation()

            val orientationChanged = orientation != viewModel.orientation
            val playbackStateChanged = playbackState != viewModel.playbackState

            // A single event carries both values, even if only one of them changed.
            if (orientationChanged || playbackStateChanged) {
                viewModel.orientation = orientation
                viewModel.playbackState = playbackState

                viewModel.dispatchEvent(NativeOrientation(orientation, playbackState))
            }
        } catch (e: Exception) {
            LogCategory.ADS.logError(e, RefreshFailedMessage)
        }
    }

    fun notifyVideoReady() {
        // Sends code 1, then finishes the host activity if there is one.
        resultReceiver.value.send(1, null)
        activity?.finish()
    }

    override fun onVolumeChanged(
        streamType: Int,
        volume: Int,
    ) {
        // The volume is stored before the event that carries it and its stream type.
        viewModel.volume = volume
        viewModel.dispatchEvent(SourceWithRange(ScriptType.NATIVE, volume, streamType))
    }

    override fun onVolumeMuted() {
        viewModel.dispatchEvent(SourceEvent(ScriptType.NATIVE))
    }

    override fun onVolumeUnmuted() {
        viewModel.dispatchEvent(DefaultSourceWrapper(ScriptType.NATIVE))
    }

    override fun onPositionChanged(position: Int) {
        // The position is stored in bufferPercent and sent in the event.
        viewModel.bufferPercent = position
        viewModel.dispatchEvent(NativeError(position))
    }

    override fun onDurationKnown() {
        // Copies the player's duration once it is known.
        viewModel.duration = duration
        viewModel.dispatchEvent(ReadyEvent2())
    }

    override fun onPlaybackStopped() {
        viewModel.dispatchEvent(NativeStateEvent(false, currentPosition))
    }

    override fun onError(
        mediaPlayer: MediaPlayer,
        what: Int,
        extra: Int,
    ): Boolean {
        val playbackError = PlaybackError(what, extra)
        LogCategory.ADS.logError(playbackError, ErrorLogMessage(playbackError))
        with(viewModel) {
            dispatchEvent(DataEvent(playbackError, ErrorLevel.PLAYBACK))
        }
        finishWithError(playbackError)
        // Returning true tells MediaPlayer the error was handled.
        return true
    }

    fun finishWithError(error: AptError?) {
        // Does nothing without an activity or when it is already finishing; a null error finishes
        // the activity without sending code 3.
        activity?.let { activity ->
            if (!activity.isFinishing) {
                if (error != null) {
                    Bundle().apply {
                        putSerializable("error", error)
                        resultReceiver.value.send(3, this)
                    }
                }
                activity.finish()
            }
        }
    }

    private companion object {
        private const val DEFAULT_VALUE = 0
    }
}
