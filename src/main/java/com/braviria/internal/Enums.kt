/*
 * Enumerations shared across the SDK; several carry a wire string or a numeric code that other
 * code relies on.
 */
package com.braviria.internal

/** Ad formats; the value is sent as adType. */
internal enum class AdType(val value: String) {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
}

internal enum class AdState { NEW, LOADING, READY, SHOWING, FINISHED, ERROR }

/** Why a bid was lost; the code replaces [LOSS_REASON] in loss urls. */
internal enum class CloseReason(val code: Int) {
    SKIP_SHOWING(1),
    CACHE_ERROR(2),
}

internal enum class AdvertisingIdType { GAID, OAID, AFID, ASID, ODID, MRGS_DEVICE_ID }

/** Where a player event comes from: the ad's script or the native player. */
internal enum class ScriptType { JS, NATIVE }

internal enum class ErrorLevel { ERROR, WARNING, SYSTEM_VOLUME, PLAYBACK, FATAL }

/**
 * value is the lowercase string form of each orientation.
 */
internal enum class Orientation(val value: String) {
    AUTO("auto"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
}

internal enum class DeviceRotation { PORTRAIT, LANDSCAPE, PORTRAIT_REVERSED, LANDSCAPE_REVERSED, UNKNOWN }

/**
 * These are the codes DeviceInfo.getConnectivityType returns; getNetworkGeneration looks up a
 * generation only for MOBILE's 2.
 */
internal enum class NetworkType(val code: Int) {
    NO_CONNECTION(0),
    WIFI(1),
    MOBILE(2),
    OTHER(3),
}

/** How a message is sent: to the SDK's API, or to a url of its own. */
internal enum class RequestModes { BRAVIRIA, CUSTOM_URL }

/**
 * buildMessageConfig reads this and RequestModes back by constant name through valueOf, so
 * renaming a constant breaks stored messages.
 */
internal enum class HttpMethod2 { GET, POST }

internal enum class PlaybackState { FOREGROUND, BACKGROUND }
