/*
 * Adds a payload to outgoing server messages. The payload covers app, device, consent, session,
 * last-impression, network-timestamp and advertising-ID values. configure returns CUSTOM_URL
 * messages unchanged. For any other message it collects the map in buildPayload and resolves a
 * device ID, then lets ConfigJsonBuilder fill a ConfigBuilder made from the message. The filled
 * builder becomes a new ServerMessage. buildPayload reads holder values and stored preference keys
 * and asks the session and last-impression providers for their current values, and it switches to
 * the IO dispatcher only for the two timestamp reads.
 */
package com.braviria.internal

import com.braviria.BraviriaParams
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds request payloads with app, device, consent, session and last-ad information.
 */
internal class EventPayloadBuilder(
    val appKey: String,
    val config: RemoteConfigReader,
    val params: BraviriaParams,
    private val mediationSettings: MediationSettings,
    private val appInfo: LazyServiceHolder,
    private val deviceInfo: DeviceInfo,
    val userInfo: UserInfo,
    private val consentManager: GdprChecker,
    private val sessionProvider: Provider2,
    private val lastKnownImpression: Provider2,
    private val networkStatsProvider: NetworkStats,
) {

    /**
     * The device ID is params.mrgsDeviceId when that is set, wrapped with limit-ad-tracking false.
     * Otherwise it is fetched through the ID providers and may be null. Both lookups and
     * buildPayload can suspend, so this must run in a coroutine.
     */
    suspend fun configure(message: ServerMessage): ServerMessage {
        if (message.type == RequestModes.CUSTOM_URL) {
            return message
        }
        val block = ConfigJsonBuilder(this, buildPayload(), deviceInfo.params.mrgsDeviceId?.let {
            AdvertisingIdInfo(it, false)
        } ?: deviceInfo.idProviders.getValueSuspending(AdvertisingIdType.MRGS_DEVICE_ID))
        // The builder is created from the incoming message before block changes it, and a new
        // ServerMessage is returned instead of the input.
        val builder = ConfigBuilder(message)
        block(builder)
        return ServerMessage(builder)
    }

    /**
     * Returns a block that fills a [ConfigBuilder] from the payload [map] and the [deviceId].
     */
    private fun buildJson(
        map: MutableMap<String, Any?>,
        deviceId: AdvertisingIdInfo?
    ): (ConfigBuilder) -> Unit = { m ->
        val jsonObject = JSONObject(map).apply {
            // These version values repeat sdkVersion and sdkVersionCode from buildPayload, so
            // change both places together.
            with(m) {
                deviceId(deviceId)
                sdkVersion("0.1.0")
                sdkVersionCode(10)
            }
        }
        m.json(jsonObject)
    }

    private suspend fun buildPayload(): MutableMap<String, Any?> {
        val payload = mutableMapOf<String, Any?>()
        payload["sdkVersion"] = "0.1.0"
        payload["sdkVersionCode"] = 10
        payload["appBundle"] = appInfo.packageName.value
        payload["appInstallerName"] = appInfo.installerName.value
        payload["idAppInstance"] = appInfo.appInstanceId.value
        // -1 marks a missing install time and is passed through as is. A stored value is
        // integer-divided by 1000, so 5000 becomes 5 and 1999 becomes 1.
        val installTimestamp = appInfo.prefsProvider.value.getLong("appInstallTimestamp", -1)
        payload["appInstallTimestamp"] = if (installTimestamp != -1L) (installTimestamp / 1000) else installTimestamp
        payload["appVersion"] = appInfo.versionName.value
        payload["appBuild"] = appInfo.versionCode.value
        payload["appLang"] = appInfo.language.value

        payload["deviceModel"] = deviceInfo.lazyDeviceModel.value
        payload["deviceManufacturer"] = deviceInfo.lazyManufacturer.value
        payload["deviceCodename"] = deviceInfo.lazyDeviceCodename.value

        payload["deviceScreenHeight"] = deviceInfo.lazyScreenHeight.value
        payload["deviceScreenWidth"] = deviceInfo.lazyScreenWidth.value
        payload["deviceHasTouchscreen"] = deviceInfo.lazyHasTouchscreen.value
        payload["deviceScreenDensity"] = deviceInfo.lazyDensity.value.toFloat()
        payload["deviceSystemVolume"] = deviceInfo.getVolumePercent()
        payload["osName"] = "Android"
        payload["deviceIsRooted"] = deviceInfo.lazyIsRooted.value
        payload["deviceUserAgent"] = deviceInfo.getUserAgent()

        payload["deviceOperatorName"] = deviceInfo.lazyOperatorName.value
        payload["deviceOperatorPlmn"] = deviceInfo.lazyNetworkOperator.value
        payload["osVersion"] = deviceInfo.lazyOsVersion.value
        payload["osLang"] = deviceInfo.lazyLanguage.value
        payload["osTimezone"] = deviceInfo.lazyTimezoneOffset.value
        payload["deviceScreenOrientation"] = deviceInfo.context.resources.getOrientation().value
        payload["deviceConnectionType"] = deviceInfo.getConnectivityType()
        payload["deviceCellConnectionType"] = deviceInfo.getNetworkGeneration()
        payload["deviceUiMode"] = deviceInfo.getDarkModeType()
        payload["webviewEnabled"] = deviceInfo.isWebViewAvailable()

        // The TCF string is looked up under IABTCF_TCString first, then under
        // IABConsent_ConsentString, and is otherwise empty, so this key is always written.
        payload["envTcfGdprApplies"] = consentManager.isGdprApplicable
        payload["envTcfConsentString"] =
            consentManager.prefsProvider.value.getString("IABTCF_TCString", null)
                ?: consentManager.prefsProvider.value.getString("IABConsent_ConsentString", null) ?: ""

        // Like the TCF string, the GPP and US privacy values fall back to empty strings, so their
        // keys are present even when nothing is stored.
        payload["envGppSectionsApplies"] =
            consentManager.prefsProvider.value.getString("IABGPP_GppSID", null) ?: ""

        payload["envUsPrivacyConsentString"] =
            consentManager.prefsProvider.value.getString("IABUSPrivacy_String", null) ?: ""
        payload["evnGppConsentString"] =
            consentManager.prefsProvider.value.getString("IABGPP_HDR_GppString", null) ?: ""

        // The cast throws if the provider returns null or some other type, so sessionProvider must
        // always yield a Session.
        val session = sessionProvider.get() as Session
        payload["idSession"] = session.id
        payload["sessionStart"] = session.startTimestamp
        payload["sessionAdsShown"] = session.adsShown
        payload["sessionAdsErrors"] = session.adsErrors
        payload["sessionAdsMaxPrice"] = session.adsMaxPrice
        payload["sessionAdsAvgPrice"] = session.adsAvgPrice
        (lastKnownImpression.get() as AdRevenueEvent?)?.let {
            payload["lastAdPrice"] = it.revenue
            payload["lastAdPrecision"] = it.precision ?: ""
            payload["lastAdNetworkName"] = it.adNetwork ?: ""
            payload["lastAdCustomSdkNetworkName"] = it.customSdkNetworkName ?: ""
            payload["lastAdTs"] = it.timestamp
        }
        // Both timestamps are read on the IO dispatcher, one after the other, and the coroutine
        // returns to its own context after each read.
        payload["tsLastServer"] = withContext(
            context = MainThreadUtils.ioDispatcher.value,
        ) {
            LastServerTimestampReader(
                networkStatsProvider
            ).read()
        }
        payload["tsLastClient"] = withContext(
            context = MainThreadUtils.ioDispatcher.value,
        ) {
            LastClientTimestampLoader(
                networkStatsProvider
            ).load()
        }
        // Each ID family first records whether its provider is enabled. IDs are fetched only when
        // it is, and a key is written only for a non-null result. GAID and ASID share the GAID
        // check.
        deviceInfo.idProviders.isEnabled(AdvertisingIdType.GAID).also { hasGmsid ->
            payload["deviceHasGms"] = hasGmsid
            if (hasGmsid) {
                deviceInfo.idProviders.getValueSuspending(AdvertisingIdType.GAID)?.also {
                    payload["deviceGaid"] = it.id
                    payload["appLatStatus"] = it.isLimitAdTracking
                }
                deviceInfo.idProviders.getValueSuspending(AdvertisingIdType.ASID)?.also {
                    payload["deviceAsid"] = it.id
                }
            }
        }
        deviceInfo.idProviders.isEnabled(AdvertisingIdType.OAID).also { hasHms ->
            payload["deviceHasHms"] = hasHms
            if (hasHms) {
                deviceInfo.idProviders.getValueSuspending(AdvertisingIdType.OAID)?.also {
                    payload["deviceOaid"] = it.id
                    payload["appLatStatusHms"] = it.isLimitAdTracking
                }
                // Only the ODID value is kept, with no limit-ad-tracking flag.
                deviceInfo.idProviders.getValueSuspending(AdvertisingIdType.ODID)?.id?.also {
                    payload["deviceOdid"] = it
                }
            }
        }
        // AFID follows the same pattern with its own limit-ad-tracking key.
        deviceInfo.idProviders.isEnabled(AdvertisingIdType.AFID).also { hasAf ->
            payload["deviceHasAf"] = hasAf
            if (hasAf) {
                deviceInfo.idProviders.getValueSuspending(AdvertisingIdType.AFID)?.also {
                    payload["deviceAfid"] = it.id
                    payload["appLatStatusAf"] = it.isLimitAdTracking
                }
            }
        }
        // The map stays mutable and goes straight to ConfigJsonBuilder.
        return payload
    }
}
