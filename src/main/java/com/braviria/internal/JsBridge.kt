/*
 * Exposes methods that the WebView's JavaScript can call. getParameter and getConfig answer
 * lookups by name. They cover device, app, user, session, consent and remote config values, and
 * each result comes back as a string, or null for an unknown name. The remaining methods turn page
 * signals (template ready, link opened, background url, close) into events dispatched through
 * viewModel, or into log output. Android calls JavascriptInterface methods on a WebView background
 * thread rather than the main thread, so they should return quickly.
 */
package com.braviria.internal

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import android.webkit.JavascriptInterface
import com.braviria.BraviriaParams
import org.json.JSONException
import org.json.JSONObject

/**
 * Dependencies are read on each JavaScript call, so a lookup reflects their state at that moment
 * rather than at construction.
 */
internal class JsBridge(
    private val params: BraviriaParams,
    private val config: RemoteConfigReader,
    private val mediationSettings: MediationSettings,
    private val appInfo: LazyServiceHolder,
    private val userInfo: UserInfo,
    private val consentManager: GdprChecker,
    private val deviceInfo: DeviceInfo,
    private val networkStatsProvider: NetworkStats,
    private val sessionManager: SessionManager,
) : WebViewBridge("APTEnvAndroid", "APTEnv") {

    @JavascriptInterface
    fun getSystemVolume(): Int {
        // 100 is the fallback returned to the page whenever reading the stream volume throws.
        var volume = 100
        try {
            val audioManager = viewModel.getApplication<android.app.Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Truncates toward zero, e.g. current 7 of max 15 gives 46.67 and then 46; if the max
            // were 0, 0f/0f is NaN and toInt gives 0.
            volume = ((currentVolume.toFloat() / maxVolume.toFloat()) * 100f).toInt()
        } catch (cause: Exception) {
            // The failure is logged and also dispatched as an event, while the page still receives
            // the fallback of 100.
            val e = SystemVolumeException(cause)
            LogCategory.ADS.logException(e) { "Failed to get system volume" }
            viewModel.dispatchEvent(DataEvent(e, ErrorLevel.SYSTEM_VOLUME))
        }
        return volume
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getScreenSafeAreas(): String {
        // The four insets are packed into a JSON object string, because a JavascriptInterface
        // method can return only primitives and strings.
        val safeAreas = viewModel.bounds
        return JSONObject().apply {
            put("top", safeAreas.top)
            put("right", safeAreas.right)
            put("bottom", safeAreas.bottom)
            put("left", safeAreas.left)
        }.toString()
    }

    @JavascriptInterface
    fun getParameter(name: String): String? {
        // Some names try more than one source: envTcfConsentString reads the IABTCF key and then
        // the IABConsent key, and deviceMrgsId uses params before the id provider. The
        // appLatStatus names report true when no provider exists for that id type. The lastAd
        // names give null when sessionManager.cache is null, and the tsLast names give 0 when
        // nothing is stored.
        val value: Any? = when (name) {
            "appInstallerName" -> appInfo.installerName.value
            "idAppInstance" -> appInfo.appInstanceId.value
            "sdkVersion" -> "0.1.0"
            "sessionAdsErrors" -> sessionManager.session.adsErrors
            "mediationTcfGdprApplies" -> mediationSettings.tcfGdprApplies
            "appLatStatusAf" -> deviceInfo.idProviders.getProvider(AdvertisingIdType.AFID)?.isClosed() ?: true
            "appLatStatusHms" -> deviceInfo.idProviders.getProvider(AdvertisingIdType.OAID)?.isClosed() ?: true
            "idAppUser" -> userInfo.userId
            "sessionAdsShown" -> sessionManager.session.adsShown
            "envTcfGdprApplies" -> consentManager.isGdprApplicable
            "appUserGender" -> userInfo.gender.id
            "deviceHasAf" -> deviceInfo.idProviders.isEnabled(AdvertisingIdType.AFID)
            "deviceModel" -> deviceInfo.lazyDeviceModel.value
            "lastAdTs" -> sessionManager.cache?.timestamp
            "webviewEnabled" -> deviceInfo.isWebViewAvailable()
            "envTcfConsentString" ->
                consentManager.prefsProvider.value.getString("IABTCF_TCString", null)
                    ?: consentManager.prefsProvider.value.getString("IABConsent_ConsentString", null)
            "deviceHasGms" -> deviceInfo.idProviders.isEnabled(AdvertisingIdType.GAID)
            "deviceHasHms" -> deviceInfo.idProviders.isEnabled(AdvertisingIdType.OAID)
            "lastAdNetworkName" -> sessionManager.cache?.adNetwork
            "deviceCodename" -> deviceInfo.lazyDeviceCodename.value
            "deviceMrgsId" -> deviceInfo.params.getMrgsDeviceId()
                ?: deviceInfo.idProviders.getValue(AdvertisingIdType.MRGS_DEVICE_ID)
            "appConsentString" -> params.getConsentString()
            "osLang" -> deviceInfo.lazyLanguage.value
            "osName" -> "Android"
            "deviceSystemVolume" -> deviceInfo.getVolumePercent()
            "deviceUiMode" -> deviceInfo.getDarkModeType()
            "mediationConsentString" -> mediationSettings.consentString
            "deviceUserAgent" -> deviceInfo.getUserAgent()
            "mediationIsAgeRestrictedUser" -> mediationSettings.isAgeRestrictedUser
            "appLang" -> appInfo.language.value
            "sessionStart" -> sessionManager.session.startTimestamp
            "lastAdCustomSdkNetworkName" -> sessionManager.cache?.customSdkNetworkName
            "appLatStatus" -> deviceInfo.idProviders.getProvider(AdvertisingIdType.GAID)?.isClosed() ?: true
            "deviceIsRooted" -> deviceInfo.lazyIsRooted.value
            "deviceOperatorName" -> deviceInfo.lazyOperatorName.value
            "deviceOperatorPlmn" -> deviceInfo.lazyNetworkOperator.value
            "deviceScreenOrientation" -> deviceInfo.context.resources.getOrientation().value
            "appInstallTimestamp" -> {
                // -1 marks a missing value and is passed through unchanged instead of being
                // divided, e.g. 5500 stored gives 5, while -1 stays -1.
                val ts = appInfo.prefsProvider.value.getLong("appInstallTimestamp", -1L)
                // Stored in milliseconds, reported in seconds
                if (ts != -1L) ts / 1000 else ts
            }
            "deviceAndroidId" -> params.getDeviceAndroidId()
            "deviceMac" -> params.getDeviceMac()
            "deviceCellConnectionType" -> deviceInfo.getNetworkGeneration()
            "appTcfGdprApplies" -> params.getTcfGdprApplies()
            "appUsPrivacyConsentString" -> params.getUsPrivacyConsentString()
            "osTimezone" -> deviceInfo.lazyTimezoneOffset.value
            "deviceConnectionType" -> deviceInfo.getConnectivityType()
            "appGppConsentString" -> params.getGppConsentString()
            "appGppSectionsApplies" -> params.getGppSectionsApplies()
            "sessionAdsMaxPrice" -> sessionManager.session.adsMaxPrice
            "appTcfConsentString" -> params.getTcfConsentString()
            "lastAdPrice" -> sessionManager.cache?.revenue
            "tsLastClient" -> networkStatsProvider.prefsProvider.value.getLong("tsLastClient", 0L)
            "deviceAfid" -> deviceInfo.idProviders.getValue(AdvertisingIdType.AFID)
            "deviceAsid" -> deviceInfo.idProviders.getValue(AdvertisingIdType.ASID)
            "deviceGaid" -> deviceInfo.idProviders.getValue(AdvertisingIdType.GAID)
            "deviceImei" -> params.getDeviceImei()
            "deviceOaid" -> deviceInfo.idProviders.getValue(AdvertisingIdType.OAID)
            "deviceOdid" -> deviceInfo.idProviders.getValue(AdvertisingIdType.ODID)
            "deviceScreenWidth" -> deviceInfo.lazyScreenWidth.value
            "appUserAge" -> userInfo.age
            "mediationUsPrivacyConsentString" -> mediationSettings.usPrivacyConsentString
            "appBundle" -> appInfo.packageName.value
            "idSession" -> sessionManager.session.id
            "evnGppConsentString" -> consentManager.prefsProvider.value.getString("IABGPP_HDR_GppString", null)
            "appBuild" -> appInfo.versionCode.value
            "appIsAgeRestrictedUser" -> CoppaAdsInjection(params).isAgeRestrictedUser
            "tsLastServer" -> networkStatsProvider.prefsProvider.value.getLong("tsLastServer", 0L)
            "deviceScreenDensity" -> deviceInfo.lazyDensity.value.toFloat()
            "envGppSectionsApplies" -> consentManager.prefsProvider.value.getString("IABGPP_GppSID", null)
            "deviceHasTouchscreen" -> deviceInfo.lazyHasTouchscreen.value
            "appVersion" -> appInfo.versionName.value
            "idAppUserMyGames" -> userInfo.myGamesId
            "sdkVersionCode" -> 10
            "osVersion" -> deviceInfo.lazyOsVersion.value
            "envUsPrivacyConsentString" -> consentManager.prefsProvider.value.getString("IABUSPrivacy_String", null)
            "deviceScreenHeight" -> deviceInfo.lazyScreenHeight.value
            "deviceManufacturer" -> deviceInfo.lazyManufacturer.value
            "appUserEmail" -> userInfo.email
            "sessionAdsAvgPrice" -> sessionManager.session.adsAvgPrice
            "lastAdPrecision" -> sessionManager.cache?.precision
            else -> {
                // An unknown name is only a warning, so a page asking for a name added on the
                // JavaScript side gets null and keeps running.
                LogCategory.ADS.warn { "Unknown parameter $name" }
                null
            }
        }

        // Every value becomes text, so booleans arrive as "true"/"false", numbers as decimals such
        // as "1.5" for a density, and any null stays null.
        return value?.toString()
    }

    @JavascriptInterface
    fun getConfig(name: String): String? {
        // Most keys prefer the remote value and fall back to a built-in default when remoteConfig
        // or that field is null. For example, with no remote config, eventsTimeout yields 60000
        // and eventsMaxRetries yields 100. apiUrlPrefix, apiHost, debugEnabled, sessionTimeout and
        // prefetchTimeout are read directly from config with no default here.
        val value: Any? = when (name) {
            "adCacheFileRequestTimeout" -> config.remoteConfig?.adCacheFileRequestTimeout?.value ?: 120000L
            "backgroundUrlTimeout" -> config.remoteConfig?.backgroundUrlTimeout?.value ?: 60000L
            "prefetchFileRequestRetries" -> config.remoteConfig?.prefetchFileRequestRetries?.value ?: 2
            "apiUrlPrefix" -> config.apiUrlPrefix
            "apiHost" -> config.apiHost
            "debugRemoteEnabled" -> config.remoteConfig?.debugRemoteEnabled?.value ?: false
            "debugEnabled" -> config.isDebugEnabled
            "eventsErrorServerCallEnabled" -> config.remoteConfig?.eventsErrorServerCallEnabled?.value ?: false
            "eventsRetryTimeout" -> config.remoteConfig?.eventsRetryTimeout?.value ?: 120000L
            "prefetchFileRequestTimeout" -> config.remoteConfig?.prefetchFileRequestTimeout?.value ?: 60000L
            "adCacheFileRequestRetries" -> config.remoteConfig?.adCacheFileRequestRetries?.value ?: 4
            "sessionTimeout" -> config.sessionTimeoutMs
            "prefetchTimeout" -> config.prefetchTimeoutMs
            "eventsIsViewEnabled" -> config.remoteConfig?.eventsIsViewEnabled?.value ?: false
            "eventsTemplateReadyTimeout" -> config.remoteConfig?.eventsTemplateReadyTimeout?.value ?: 5000L
            "eventsBackgroundUrlErrorsEnabled" -> config.remoteConfig?.eventsBackgroundUrlErrorsEnabled?.value ?: false
            "eventsTimeout" -> config.remoteConfig?.eventsTimeout?.value ?: 60000L
            "eventsMaxRetries" -> config.remoteConfig?.eventsMaxRetries?.value ?: 100
            else -> {
                // As in getParameter, an unrecognised key is logged and answered with null.
                LogCategory.ADS.warn { "Unknown config key: $name" }
                null
            }
        }

        // Long defaults print without a suffix, e.g. 120000L becomes "120000".
        return value?.toString()
    }

    @JavascriptInterface
    fun templateReady() {
        // Carries no data; it only tells the view model that the page has signalled readiness.
        viewModel.dispatchEvent(JsPlayerEvent())
    }

    @JavascriptInterface
    fun debug(msg: String, timestamp: Long) {
        // A zero or negative timestamp from the page is replaced with the current time, so every
        // log line has a usable time.
        val ts = if (timestamp <= 0L) System.currentTimeMillis() else timestamp
        LogCategory.ADS.d(ts) { msg }
    }

    /** The ad's click: opens the url outside the ad. */
    @JavascriptInterface
    fun openUrl(url: String) {
        // Only dispatches the url; opening it is left to whatever handles the JsContentSource
        // event.
        viewModel.dispatchEvent(JsContentSource(url))
    }

    /** Calls a tracking url in the background, through the sending queue. */
    @JavascriptInterface
    fun openBackground(url: String, delayed: Boolean, timeout: Int) {
        // Launching in viewModelScope lets the JavaScript call return at once, and the task is
        // cancelled when the view model is cleared.
        viewModel.viewModelScope.launch { openBackgroundTask(viewModel, url, delayed, timeout) }
    }

    /** The ad has ended and asks to be closed. */
    @JavascriptInterface
    fun close() {
        // The close request is passed on as an event, so teardown happens wherever CloseEvent is
        // handled.
        viewModel.dispatchEvent(CloseEvent())
    }
}
