/*
 * Builds a request body by writing four entries into a ConfigBuilder's postParams map: the app
 * key, the caller's extras as env, user, device and consent identifiers as app, and a conf JSON
 * object of SDK settings. The instance is applied to the builder as a function. Each entry
 * replaces whatever the map already held under that key. Inputs come from the
 * EventPayloadBuilder's app key, user info, params and config, from MediationSettings, and from
 * the optional advertising identity.
 */
package com.braviria.internal

import org.json.JSONObject

internal class ConfigJsonBuilder(private val context: EventPayloadBuilder, private val extras: Map<String, Any?>, private val mrgsIdentity: AdvertisingIdInfo?) : (ConfigBuilder) -> Unit {
    override fun invoke(builder: ConfigBuilder) {
        val root = builder.postParams

        root["appKey"] = context.appKey

        root["env"] = extras

        // Nullable strings become empty strings, so the key is sent either way; for example, a
        // missing advertising identity sends deviceMrgsId as an empty string. The user's gender
        // goes out as its id, and the age-restriction flag is computed by CoppaAdsInjection from
        // the same params.
        root["app"] = mutableMapOf(
            "idAppUser" to (context.userInfo.userId ?: ""),
            "appUserEmail" to (context.userInfo.email ?: ""),
            "idAppUserMyGames" to (context.userInfo.myGamesId ?: ""),
            "appUserGender" to context.userInfo.gender.id,
            "appUserAge" to context.userInfo.age,
            "deviceMrgsId" to (mrgsIdentity?.id ?: ""),
            "deviceAndroidId" to (context.params.deviceAndroidId ?: ""),
            "deviceImei" to (context.params.deviceImei ?: ""),
            "deviceMac" to (context.params.deviceMac ?: ""),
            "appConsentString" to (context.params.consentString ?: ""),
            "appTcfGdprApplies" to context.params.tcfGdprApplies,
            "appTcfConsentString" to (context.params.tcfConsentString ?: ""),
            "appGppSectionsApplies" to (context.params.gppSectionsApplies ?: ""),
            "appGppConsentString" to (context.params.gppConsentString ?: ""),
            "appUsPrivacyConsentString" to (context.params.usPrivacyConsentString ?: ""),
            "appIsAgeRestrictedUser" to CoppaAdsInjection(context.params).isAgeRestrictedUser,
            "mediationConsentString" to (MediationSettings.consentString ?: ""),
            "mediationUsPrivacyConsentString" to MediationSettings.usPrivacyConsentString,
            "mediationTcfGdprApplies" to MediationSettings.tcfGdprApplies,
            "mediationIsAgeRestrictedUser" to MediationSettings.isAgeRestrictedUser,
        )

        val config = context.config

        // Each remote setting is cast from its raw value to the type conf expects. When
        // remoteConfig, the setting or its value is null, the default written beside it is used,
        // so a missing eventsMaxRetries sends 100. A value of another type makes the cast throw
        // ClassCastException instead.
        root["conf"] = JSONObject().apply {
            put("debugEnabled", config.isDebugEnabled)
            put("debugRemoteEnabled", config.remoteConfig?.debugRemoteEnabled?.value as Boolean? ?: false)
            put("apiHost", config.apiHost)
            put("apiUrlPrefix", config.apiUrlPrefix)
            put("sessionTimeout", config.sessionTimeoutMs)
            put("prefetchTimeout", config.prefetchTimeoutMs)
            put("backgroundUrlTimeout", config.remoteConfig?.backgroundUrlTimeout?.value as Long? ?: 60_000L)
            put("eventsTimeout", config.remoteConfig?.eventsTimeout?.value as Long? ?: 60_000L)
            put("eventsMaxRetries", config.remoteConfig?.eventsMaxRetries?.value as Int? ?: 100)
            put("eventsRetryTimeout", config.remoteConfig?.eventsRetryTimeout?.value as Long? ?: 120_000L)
            put("eventsBackgroundUrlErrorsEnabled", config.remoteConfig?.eventsBackgroundUrlErrorsEnabled?.value as Boolean? ?: false)
            put("eventsErrorServerCallEnabled", config.remoteConfig?.eventsErrorServerCallEnabled?.value as Boolean? ?: false)
            put("eventsIsViewEnabled", config.remoteConfig?.eventsIsViewEnabled?.value as Boolean? ?: false)
            put("eventsTemplateReadyTimeout", config.remoteConfig?.eventsTemplateReadyTimeout?.value as Long? ?: 5000L)
            put("prefetchFileRequestRetries", config.remoteConfig?.prefetchFileRequestRetries?.value as Int? ?: 2)
            put("prefetchFileRequestTimeout", config.remoteConfig?.prefetchFileRequestTimeout?.value as Long? ?: 60_000L)
            put("adCacheFileRequestRetries", config.remoteConfig?.adCacheFileRequestRetries?.value as Int? ?: 4)
            put("adCacheFileRequestTimeout", config.remoteConfig?.adCacheFileRequestTimeout?.value as Long? ?: 120_000L)
            put("omidPartnerName", config.remoteConfig?.omidPartnerName?.value as String? ?: "Northwind Ads")
            put("omidPartnerVersion", config.remoteConfig?.omidPartnerVersion?.value as String? ?: "1.5.0")

            // Keys from the optional extraConf object are added after the fixed settings, so an
            // extra key with the same name as a fixed one, such as apiHost, replaces it in conf.
            val extraConfig = config.remoteConfig?.extraConf?.value as JSONObject? ?: JSONObject()

            val keys = extraConfig.keys()

            while (keys.hasNext()) {
                val key = keys.next()

                put(key, (config.remoteConfig?.extraConf?.value as JSONObject? ?: JSONObject())[key])
            }
        }
    }
}
