/*
 * Gathers device, screen, network, audio and WebView facts for the SDK. Static facts are exposed
 * as lazy delegates over provider function objects, computed on first read. Network, volume and
 * UI-mode values are read fresh on each call. The user agent and WebView availability are cached
 * in volatile fields. Failures are logged and mapped to fallbacks such as unknown_type, 100 or an
 * empty string.
 */
package com.braviria.internal

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.webkit.CookieManager
import android.webkit.WebSettings

import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat

import com.braviria.BraviriaParams

internal class DeviceInfo(
    val context: Context,
    val idProviders: ProviderRegistry,
    val params: BraviriaParams,
) {
    /**
     * Each delegate is built once, on first access, and is thread-safe by default.
     */
    val lazyOsVersion = lazy(OsVersionProvider)
    val lazyLanguage = lazy(LanguageProvider)
    val lazyTimezoneOffset = lazy(TimezoneOffsetProvider)
    val lazyDeviceModel = lazy(DeviceModelProvider)
    val lazyManufacturer = lazy(ManufacturerProvider)
    /**
     * BatteryLevelProvider returns Build.DEVICE, the device codename.
     */
    val lazyDeviceCodename = lazy(BatteryLevelProvider)
    /**
     * Passing this from the constructor works because the provider runs only on the first value
     * read, after the object is built.
     */
    val lazyScreenHeight = lazy(ScreenHeightProvider(this))
    val lazyScreenWidth = lazy(ScreenWidthProvider(this))
    val lazyDensity = lazy(DensityProviderLambda(this))
    /**
     * StorageInfoProvider answers whether the touchscreen feature is present.
     */
    val lazyHasTouchscreen = lazy(StorageInfoProvider(this))
    val lazyOperatorName = lazy(OperatorNameProvider(this))
    val lazyNetworkOperator = lazy(NetworkOperatorProvider(this))
    val lazyIsRooted = lazy(RootDetector)

    /**
     * Only connectivity type 2 leads to a generation lookup; any other type gives "unknown_type".
     */
    fun getNetworkGeneration(): String {
        val type = getConnectivityType()
        // The generation is only resolved for mobile connections (type 2)
        return when (type) {
            // 2 is NetworkType.MOBILE's code; WiFi, other networks and no connection all give
            // unknown_type.
            2 -> getMobileNetworkGeneration()
            else -> "unknown_type"
        }
    }

    /**
     * Returns a NetworkType code: 0 none, 1 WiFi, 2 mobile, 3 other.
     */
    fun getConnectivityType(): Int {
        val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        // Falls back to NO_CONNECTION when the service or its network type is unavailable.
        return connectivityManager?.getNetworkType()?.code ?: NetworkType.NO_CONNECTION.code
    }

    /**
     * Returns the UI mode type, not the night mode; for example, a television reports
     * UI_MODE_TYPE_TELEVISION whatever its dark setting.
     */
    fun getDarkModeType(): Int {
        // Masking keeps only the UI mode type bits, dropping the night-mode bits.
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        // Types outside NORMAL..VR_HEADSET are reported as UNDEFINED.
        return if (uiMode in Configuration.UI_MODE_TYPE_NORMAL..Configuration.UI_MODE_TYPE_VR_HEADSET)
            uiMode else Configuration.UI_MODE_TYPE_UNDEFINED
    }

    fun getVolumePercent(): Int {
        try {
            val audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)!!
            // Only STREAM_MUSIC is read, so ringer or call volume does not affect the result.
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Float division keeps the fraction, e.g. volume 7 of 15 gives 46; integer division
            // would give 0.
            return (currentVolume / maxVolume * 100).toInt()
        } catch (ex: Exception) {
            // Any failure, including a missing service, is logged and reported as full volume,
            // 100.
            LogCategory.CORE.log(ex, VolumeErrorMessage)
        }
        return 100
    }

    /**
     * Resolved under a lock at most once when it succeeds; after a failure it stays null and is
     * retried on the next read.
     */
    @Volatile
    private var cachedUserAgent: String? = null
        get() {
            // The lock is this DeviceInfo instance and is held during the WebSettings call, so
            // concurrent first reads wait rather than resolve twice.
            synchronized(this) {
                if (field == null) {
                    try {
                        field = WebSettings.getDefaultUserAgent(context)
                    } catch (t: Throwable) {
                        LogCategory.CORE.log(t, UserAgentErrorMessage)
                    }
                }
                return field
            }
        }

    fun getUserAgent(): String {
        // Returns an empty string when the user agent could not be resolved.
        return cachedUserAgent ?: ""
    }

    private fun getMobileNetworkGeneration(): String {
        try {
            // Uses the deprecated NetworkInfo subtype; a null network info falls through to
            // "unknown_type".
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Uses getActiveNetworkInfo, so the subtype is that of the active network only.
            val info = manager.getActiveNetworkInfo()
            val subType = info?.subtype
            return when {
                // The lists are checked in order and the first one containing the subtype wins; a
                // value in none of them falls to unknown_type.
                subType in listOf(
                    TelephonyManager.NETWORK_TYPE_EDGE, // 2G
                    TelephonyManager.NETWORK_TYPE_GPRS, // 2G
                    TelephonyManager.NETWORK_TYPE_CDMA, // 2G
                    TelephonyManager.NETWORK_TYPE_IDEN, // 2G
                    TelephonyManager.NETWORK_TYPE_1xRTT, // 2G
                    TelephonyManager.NETWORK_TYPE_GSM, // 2G
                ) -> "2G"
                subType in listOf(
                    TelephonyManager.NETWORK_TYPE_UMTS, // 3G
                    TelephonyManager.NETWORK_TYPE_EVDO_0, // 3G
                    TelephonyManager.NETWORK_TYPE_EVDO_A, // 3G
                    TelephonyManager.NETWORK_TYPE_HSDPA, // 3G
                    TelephonyManager.NETWORK_TYPE_HSUPA, // 3G
                    TelephonyManager.NETWORK_TYPE_HSPA, // 3G
                    TelephonyManager.NETWORK_TYPE_EVDO_B, // 3G
                    TelephonyManager.NETWORK_TYPE_EHRPD, // 3G
                    TelephonyManager.NETWORK_TYPE_HSPAP, // 3G
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA, // 3G
                ) -> "3G"
                subType in listOf(
                    TelephonyManager.NETWORK_TYPE_LTE, // 4G
                    TelephonyManager.NETWORK_TYPE_IWLAN, // 4G
                    19, // 4G
                ) -> "4G"
                subType == 20 -> "5G"
                else -> "unknown_type"
            }
        } catch (ex: Exception) {
            // Errors are logged at error level, and the method then returns unknown_type below.
            LogCategory.CORE.error(NetworkTypeErrorMessage(ex))
        }
        return "unknown_type"
    }

    /**
     * null means not yet checked; after a check it holds the answer for the life of this object.
     */
    @Volatile
    private var webViewAvailable: Boolean? = null

    /**
     * The result is cached only after the first check; concurrent first calls may both run the
     * check.
     */
    fun isWebViewAvailable(): Boolean {
        if (webViewAvailable == null) {
            // A non-empty WebView package name is taken as proof and skips the CookieManager
            // probe.
            val versionString = WebViewCompat.getCurrentWebViewPackage(context)?.packageName
            if (!versionString.isNullOrEmpty()) {
                webViewAvailable = true
                return webViewAvailable!!
            }
            // Without a WebView package, creating the CookieManager serves as a probe; if it
            // throws, WebView is treated as unavailable.
            webViewAvailable = try {
                CookieManager.getInstance()
                true
            } catch (ex: Exception) {
                LogCategory.CORE.log(ex, WebViewCheckErrorMessage)
                false
            }
        }
        return webViewAvailable!!
    }

    fun isNetworkConnected(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True if any known network reports connected, not only the active one.
        return connectivityManager.allNetworks.any {
            connectivityManager.getNetworkInfo(it)?.isConnected == true
        }
    }
}
