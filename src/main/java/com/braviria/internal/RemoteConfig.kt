package com.braviria.internal

import org.json.JSONObject

/**
 * Wraps the raw config JSON; each setting is parsed on first access and then cached by its Lazy.
 */
class RemoteConfig internal constructor(
    internal val json: JSONObject,
) {

    /**
     * lazy() is synchronized by default, so each reader runs at most once even with concurrent
     * first access.
     */
    internal val debugEnabled: Lazy<Boolean> = lazy(
        DebugEnabledLookup(this)
    )

    internal val debugRemoteEnabled: Lazy<Boolean> = lazy(
        DebugRemoteEnabledLookup(this)
    )

    internal val apiHost: Lazy<String?> = lazy(
        ApiHostProvider(this)
    )

    internal val apiUrlPrefix: Lazy<String> = lazy(
        ApiUrlPrefixProvider(this)
    )

    /**
     * Null means the key is absent, so callers can fall back to a default.
     */
    internal val sessionTimeout: Lazy<Long?> = lazy(
        SessionTimeoutProvider(this)
    )

    internal val remoteConfigValue5 = lazy(
        RemoteConfigValueReader5(this)
    )

    internal val backgroundTimeout = lazy(
        BackgroundTimeoutGetter(this)
    )

    internal val eventsTimeout = lazy(
        EventsTimeoutReader(this)
    )

    internal val maxRetries = lazy(
        MaxRetriesReader(this)
    )

    internal val eventsRetryTimeout = lazy(
        EventsRetryTimeoutProvider(this)
    )

    internal val backgroundUrlErrorsEnabled: Lazy<Boolean> = lazy(
        BackgroundUrlErrorsEnabledLookup(this)
    )

    internal val serverCallErrorsEnabled: Lazy<Boolean> = lazy(
        ServerCallErrorsEnabledLookup(this)
    )

    internal val viewEnabled = lazy(
        ViewEnabledReader(this)
    )

    internal val remoteConfigValue13 = lazy(
        RemoteConfigValueReader13(this)
    )

    internal val remoteConfigValue14 = lazy(
        RemoteConfigValueReader14(this)
    )

    internal val remoteConfigValue15 = lazy(
        RemoteConfigValueReader15(this)
    )

    internal val cacheFileTimeout = lazy(
        CacheFileTimeoutProvider(this)
    )

    internal val omidPartnerName: Lazy<String?> = lazy(
        OmidPartnerNameProvider(this)
    )

    internal val remoteConfigValue18 = lazy(
        RemoteConfigValueReader18(this)
    )

    internal val templateReadyTimeout: Lazy<Long?> = lazy(
        TemplateReadyTimeoutProvider(this)
    )

    /**
     * Also lazy, so the sanitized copy is built only if it is asked for.
     */
    internal val sanitizedConfig: Lazy<RemoteConfig> = lazy(
        ConfigSanitizer(this)
    )

    /**
     * Prints the whole JSON, so every config value appears in logs.
     */
    override fun toString(): String = "RemoteConfig $json"
}
