/*
 * Small Android and JSON helpers for the package. JSON objects become nested Kotlin maps, and
 * display rotation and network transport are mapped onto the package's own enums. Window helpers
 * read cutout insets and switch on immersive mode. joinPaths cleans and joins slash-separated
 * paths, and unwrapCancellation exposes the cause of a cancellation.
 */
package com.braviria.internal

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Top-level keys whose value is missing or JSON null are left out, and nested objects go through
 * convertJsonValue.
 */
internal fun JSONObject.toMap(): Map<String, Any?> {
	val map = mutableMapOf<String, Any?>()
	val keysIterator: Iterator<String> = keys()
	while (keysIterator.hasNext()) {
		val key = keysIterator.next()
		if (!isNull(key)) {
			opt(key)?.let {
				map[key] = convertJsonValue(it)
			}
		}
	}
	return map
}

/**
 * Converts a JSONObject recursively into a map and keeps nested nulls as null entries; any other
 * value, including a JSONArray, is returned unchanged.
 */
internal fun convertJsonValue(value: Any): Any {
	if (value is JSONObject) {
		val map = mutableMapOf<String, Any?>()
		val keysIterator: Iterator<String> = value.keys()
		while (keysIterator.hasNext()) {
			val key = keysIterator.next()
			map[key] = if (!value.isNull(key)) value.opt(key)?.let { convertJsonValue(it) } else null
		}
		return map
	}
	return value
}

internal fun Resources.getOrientation(): Orientation =
	when (configuration.orientation) {
		Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
		Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
		else -> Orientation.AUTO
	}

internal fun Context.getDeviceRotation(): DeviceRotation {
	val rotation = ContextCompat.getDisplayOrDefault(this).rotation
	val orientation: Orientation = resources.getOrientation()
	// Whether the display's natural (rotation 0) orientation is landscape.
	val isNaturalLandscape = if (orientation == Orientation.AUTO) {
		true
	} else {
		// Rotations 0 and 180 keep the natural orientation and 90 and 270 swap it; an undefined
		// orientation counts as landscape-natural.
		when (rotation) {
			Surface.ROTATION_0, Surface.ROTATION_180 -> orientation == Orientation.LANDSCAPE
			else -> orientation == Orientation.PORTRAIT
		}
	}
	// Example: a portrait-natural phone at rotation 90 has a landscape configuration, so the
	// result is LANDSCAPE; other rotation values throw.
	return when (rotation) {
		Surface.ROTATION_0 -> if (isNaturalLandscape) {
			DeviceRotation.LANDSCAPE
		} else {
			DeviceRotation.PORTRAIT
		}
		Surface.ROTATION_90 -> if (isNaturalLandscape) {
			DeviceRotation.PORTRAIT_REVERSED
		} else {
			DeviceRotation.LANDSCAPE
		}
		Surface.ROTATION_180 -> if (isNaturalLandscape) {
			DeviceRotation.LANDSCAPE_REVERSED
		} else {
			DeviceRotation.PORTRAIT_REVERSED
		}
		Surface.ROTATION_270 -> if (isNaturalLandscape) {
			DeviceRotation.PORTRAIT
		} else {
			DeviceRotation.LANDSCAPE_REVERSED
		}
		else -> throw IllegalStateException("Unknown display rotation: $rotation")
	}
}

/**
 * With no active network the capabilities are null and NO_CONNECTION is returned. Wi-Fi is tested
 * first, so a network with both Wi-Fi and cellular counts as WIFI, and any other transport gives
 * NO_CONNECTION.
 */
internal fun ConnectivityManager.getNetworkType(): NetworkType {
	val capabilities = getNetworkCapabilities(activeNetwork) ?: return NetworkType.NO_CONNECTION
	return when {
		capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
		capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
		capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.OTHER
		else -> NetworkType.NO_CONNECTION
	}
}

/**
 * Gives an empty Rect before API 28, when the view has no root insets, or when there is no cutout.
 */
internal fun View.getDisplayCutoutInsets(): Rect {
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		rootWindowInsets?.displayCutout?.let { cutout ->
			Rect(
				cutout.safeInsetLeft,
				cutout.safeInsetTop,
				cutout.safeInsetRight,
				cutout.safeInsetBottom,
			)
		} ?: Rect()
	} else Rect()
}

/**
 * Makes the app immersive: the status bar becomes transparent, the app draws behind the system
 * bars, and the navigation bar (and the status bar unless [keepStatusBar]) is hidden. Hidden bars
 * can be shown again by a swipe from the edge.
 */
internal fun Window.setImmersiveMode(keepStatusBar: Boolean) {
	statusBarColor = Color.TRANSPARENT
	// On API 30 and later the insets controller hides the bars; without a controller only the
	// status bar color and decor fitting change.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		setDecorFitsSystemWindows(false)
		decorView.windowInsetsController?.let {
			var types = WindowInsets.Type.navigationBars()
			if (!keepStatusBar) {
				types = types or WindowInsets.Type.statusBars()
			}
			it.hide(types)
			it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
		}
	} else {
		// Older versions use visibility flags, where the LAYOUT flags let content lie behind the
		// bars and IMMERSIVE_STICKY brings them back by swipe.
		@Suppress("DEPRECATION")
		decorView.systemUiVisibility = 0 or
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
			(if (keepStatusBar) 0 else View.SYSTEM_UI_FLAG_FULLSCREEN) or
			View.SYSTEM_UI_FLAG_LOW_PROFILE
	}
}

/**
 * Keeps a segment only if it is non-empty, not . or .., and contains neither %2 nor a backslash.
 */
private val cleanPath: (String) -> Boolean = {
	it.isNotEmpty() && it != "." && it != ".." && !it.contains("%2") && !it.contains("\\")
}

fun joinPaths(base: String, subpaths: String): String {
	if (base.isEmpty() && subpaths.isEmpty()) return ""
	var cleanBase = base
	var cleanSub = subpaths
	// Filtering runs only when a slash is present, so a single-segment input is kept as given.
	// Example: a//b/ and ./c become a/b and c, joined as a/b/c.
	if (base.contains("/")) {
		cleanBase = base.split("/").filter(cleanPath).joinToString("/")
	}
	if (subpaths.contains("/")) {
		cleanSub = subpaths.split("/").filter(cleanPath).joinToString("/")
	}
	return when {
		cleanBase.isNotEmpty() && cleanSub.isNotEmpty() -> "$cleanBase/$cleanSub"
		cleanBase.isNotEmpty() -> cleanBase
		cleanSub.isNotEmpty() -> cleanSub
		else -> ""
	}
}

/**
 * A CancellationException with a cause yields that cause; anything else yields itself.
 */
internal fun Exception.unwrapCancellation(): Throwable =
	if (this is CancellationException) cause ?: this else this
