/*
 * Extends the OMID ad session for native ads. Each AdSession owns a Measurement and a
 * NativeAdEvents log, and start registers the ad view before starting the session. Code that holds
 * only the library's session type reaches these through the measurement and adEvents extensions,
 * which give null for any other session. Measurement keeps its own running flag and visibility
 * threshold, and it forwards view registration and impressions to the session.
 */
package com.braviria.internal

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.iab.omid.library.mygames.adsession.Partner
import com.iab.omid.library.mygames.adsession.AdSession as OmidAdSession

/**
 * The OMID session of a native (VAST/VPAID) ad: the ad it measures, the views drawn over the
 * video, its viewability measurement and the ad events it reports.
 */
internal class AdSession private constructor(
    val partner: Partner,
    val ad: Ad,
    val overlays: VideoOverlays,
) : OmidAdSession() {
    val measurement = Measurement(this)
    val adEvents = NativeAdEvents()

    /** Registers the view that shows the ad and starts the session. */
    fun start(view: View) {
        // The OMID library expects the ad view to be registered before start.
        registerAdView(view)
        start()
    }

    companion object {
        fun createNativeAdSession(partner: Partner, ad: Ad, overlays: VideoOverlays) = AdSession(partner, ad, overlays)
    }
}

/** The measurement of a session that was created as a native one; null for a page's own session. */
internal val OmidAdSession.measurement: Measurement? get() = (this as? AdSession)?.measurement

internal val OmidAdSession.adEvents: NativeAdEvents? get() = (this as? AdSession)?.adEvents

/** The views laid over the video (the friendly obstructions of the session). */
internal class VideoOverlays(val views: List<View>) {
    companion object {
        /**
         * Takes the container's direct children as they are at this moment; views added later are
         * not included.
         */
        fun fromMain(container: ViewGroup) = VideoOverlays(container.children.toList())
    }
}

/** Viewability measurement: the measured view, the video's on-screen bounds and the impression. */
internal class Measurement(private val session: AdSession) {
    var videoViewBounds: RectF? = null
    var minVisiblePercent = 0
        private set
    var running = false
        private set

    fun registerAdView(view: View) = session.registerAdView(view)

    fun start(minVisiblePercent: Int) {
        // start and stop only set these fields; this class does no measuring work of its own.
        this.minVisiblePercent = minVisiblePercent
        running = true
    }

    /**
     * Records "impression" in the session's NativeAdEvents.
     */
    fun impressionOccurred() = session.adEvents.impression()

    fun stop() {
        running = false
    }
}

/** The ad and media events a native session reported, in order. */
internal class NativeAdEvents {
    /**
     * Each call appends one text entry, so a repeated call is kept as a duplicate. Example:
     * progress(25f, 30f) adds "progress percent=25.0 duration=30.0".
     */
    val reported = mutableListOf<String>()

    fun loaded(skipOffset: Float) = reported.add("loaded skipOffset=$skipOffset")

    fun impression() = reported.add("impression")

    fun volumeChange(volume: Int) = reported.add("volumeChange volume=$volume")

    fun overlayViewDurationChange(percent: Float, duration: Int) = reported.add("overlayViewDurationChange percent=$percent duration=$duration")

    fun fullscreenChange(fullscreen: Boolean, duration: Int) = reported.add("fullscreenChange fullscreen=$fullscreen duration=$duration")

    fun progress(percent: Float, duration: Float) = reported.add("progress percent=$percent duration=$duration")
}
