/*
 * Types of the native ad flow. The Ad variants carry the same fields and differ only by class.
 * AdUnitState and AdScript tie an ad on screen to its script's state flow and a dispatch callback.
 * ConsentEvent and its parts describe playback. BridgeEvent subclasses fill their payload at
 * construction, so each event is complete when it is created. Log suppliers at the end join a
 * context to a message.
 */
package com.braviria.internal

import android.graphics.Rect
import com.braviria.ads.AptError
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray

/*
 * The native (VAST/VPAID) ad flow of AdFragment: the ad and its script, their states and events,
 * and the messages it sends to the page.
 */

/** A native ad: its ids, its campaign and the conversion urls its impression carries. */
internal sealed class Ad(
    val id: String,
    val campaignId: String?,
    val vendor: String?,
    val url: String?,
    val country: String?,
    val programmatic: Boolean,
    val conversion: List<String>,
) {
    class JsAd(id: String, campaignId: String?, vendor: String?, url: String?, country: String?, programmatic: Boolean, conversion: List<String>) :
        Ad(id, campaignId, vendor, url, country, programmatic, conversion)

    class VastLinear(id: String, campaignId: String?, vendor: String?, url: String?, country: String?, programmatic: Boolean, conversion: List<String>) :
        Ad(id, campaignId, vendor, url, country, programmatic, conversion)

    class VastNonLinear(id: String, campaignId: String?, vendor: String?, url: String?, country: String?, programmatic: Boolean, conversion: List<String>) :
        Ad(id, campaignId, vendor, url, country, programmatic, conversion)

    class Vpaid(id: String, campaignId: String?, vendor: String?, url: String?, country: String?, programmatic: Boolean, conversion: List<String>) :
        Ad(id, campaignId, vendor, url, country, programmatic, conversion)
}

internal sealed class AdUnitState {
    /** An ad is on screen, with the script that plays it when it has one. */
    class InAd(val ad: Ad, val script: AdScript?) : AdUnitState()
}

/** The ad's script in the page: its states, and a way to send it native messages. */
internal class AdScript(val state: Flow<JSState>, val dispatchNativeJS: (BridgeEvent) -> Unit)

internal sealed class JSState {
    class InJS(val configuration: JSConfiguration?) : JSState()
}

/** What the script reports of the ad it plays, in seconds. */
internal class JSConfiguration(val skipOffset: Double?, val duration: Double?)

internal enum class EnumScriptType { STARTED, STARTED_FAILED }

/** Events of a native ad's playback. */
internal sealed class ConsentEvent {
    object Impression : ConsentEvent()

    class LinearChange(val creativeView: CreativeView) : ConsentEvent()

    class LinearEvent(val impression: LinearProgress) : ConsentEvent()

    class VolumeChange(val value: Int) : ConsentEvent()

    object Completed : ConsentEvent()

    class Error(val error: AptError) : ConsentEvent()
}

internal enum class CreativeView { COLLAPSE, EXPAND, EXIT_FULLSCREEN, FULLSCREEN, REWIND, MUTE, UNMUTE, SKIP }

/** How far a linear ad has played: percent of its duration in seconds. */
internal class LinearProgress(val percent: Int, val duration: Int)

/** A message for the page, carried through the view model's event flow to the video bridge. */
internal class NativeJsEvent(val event: BridgeEvent) : PlayerEvent(ScriptType.NATIVE)

internal class AdImpression(id: String, programmatic: Boolean, vendor: String?, campaignId: String?) : BridgeEvent("impression") {
    init {
        // The payload is filled once, in init, so the event carries all four fields as soon as it
        // is constructed.
        payload.put("id", id).put("programmatic", programmatic).put("vendor", vendor).put("campaignId", campaignId)
    }
}

internal class NativeConversionDispatcher(
    safeToString: String,
    appToken: String?,
    eventToken: String?,
    url: String?,
    country: String?,
    programmatic: Boolean,
    conversion: List<String>,
) : BridgeEvent("conversion") {
    init {
        // The conversion urls are wrapped in a JSONArray, so they go out as a JSON array.
        payload.put("ad", safeToString).put("appToken", appToken).put("eventToken", eventToken).put("url", url)
            .put("country", country).put("programmatic", programmatic).put("conversion", JSONArray(conversion))
    }
}

/** The page's context: the last error and the display cutout insets. */
internal class WebContext(error: AptError, inset: Rect) : BridgeEvent("context") {
    init {
        // Example: an inset of Rect(0, 80, 0, 0) sends insetTop 80 and zero for the other three
        // sides.
        payload.put("errorCode", error.code).put("errorMessage", error.message)
            .put("insetLeft", inset.left).put("insetTop", inset.top).put("insetRight", inset.right).put("insetBottom", inset.bottom)
    }
}

internal class VolumeChange(value: Int) : BridgeEvent("volumeChange") {
    init {
        payload.put("newVolume", value)
    }
}

/** A linear ad played to its end. */
internal class PartialPrefsEvent : PlayerEvent(ScriptType.NATIVE)

/**
 * The message and the details are joined with ": "; for example, ("Load", "timeout") gives "Load:
 * timeout".
 */
internal class AdLoadFailed(message: String, details: String) : AdException(19, "$message: $details", null)

/** Stands for "no error" in the page's context. */
internal class UnavailableError : AdException(-1, "No error.", null)

internal class LogMessage(private val context: () -> String, private val message: () -> String) : () -> String {
    /**
     * Both suppliers are called only when this one is. Example: AdLoadedContext and
     * AdPlaybackStartedMessage together give "Ad 7 (Vpaid): playback started".
     */
    override fun invoke() = "${context()}: ${message()}"
}

internal class AdLoadedContext(private val ad: Ad) : () -> String {
    /**
     * Uses the simple name of the runtime class, such as VastLinear.
     */
    override fun invoke() = "Ad ${ad.id} (${ad::class.simpleName})"
}

internal object AdPlaybackStartedMessage : () -> String {
    override fun invoke() = "playback started"
}

internal object StartingSessionMessage : () -> String {
    override fun invoke() = "Starting OMID session"
}

internal object AdPlaybackFinished : () -> String {
    override fun invoke() = "Ad playback finished"
}
