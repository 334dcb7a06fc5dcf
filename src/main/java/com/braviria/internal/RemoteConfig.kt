/*
 * Wraps a remote configuration JSONObject and exposes each setting as a Lazy, so a value is read
 * from the JSON on first access and then cached. Each Lazy runs a small reader object given this
 * config. For example, sessionTimeout gives null when the key is absent. lazy without a mode is
 * synchronized, so concurrent first reads compute the value once.
 */
package com.braviria.internal


import org.json.JSONObject

internal class RemoteConfig internal constructor(
    internal val json: JSONObject,
) {

    /**
     * json is assigned before these initializers run, and readers run only on first access, so
     * passing this here exposes a fully built object.
     */
    internal val debugEnabled: Lazy<Boolean?> = lazy(
        DebugEnabledLookup(this)
    )

    internal val debugRemoteEnabled: Lazy<Boolean?> = lazy(
        DebugRemoteEnabledLookup(this)
    )

    internal val apiHost: Lazy<String?> = lazy(
        ApiHostProvider(this)
    )

    internal val apiUrlPrefix: Lazy<String?> = lazy(
        ApiUrlPrefixProvider(this)
    )

    internal val sessionTimeout: Lazy<Long?> = lazy(
        SessionTimeoutProvider(this)
    )

    /**
     * Some fields, like this one, take their type from the reader's return type instead of
     * declaring it.
     */
    internal val prefetchTimeout = lazy(
        RemoteConfigValueReader5(this)
    )

    internal val backgroundUrlTimeout = lazy(
        BackgroundTimeoutGetter(this)
    )

    internal val eventsTimeout = lazy(
        EventsTimeoutReader(this)
    )

    internal val eventsMaxRetries = lazy(
        MaxRetriesReader(this)
    )

    internal val eventsRetryTimeout = lazy(
        EventsRetryTimeoutProvider(this)
    )

    internal val eventsBackgroundUrlErrorsEnabled: Lazy<Boolean?> = lazy(
        BackgroundUrlErrorsEnabledLookup(this)
    )

    internal val eventsErrorServerCallEnabled: Lazy<Boolean?> = lazy(
        ServerCallErrorsEnabledLookup(this)
    )

    internal val eventsIsViewEnabled = lazy(
        ViewEnabledReader(this)
    )

    internal val prefetchFileRequestRetries = lazy(
        RemoteConfigValueReader13(this)
    )

    internal val prefetchFileRequestTimeout = lazy(
        RemoteConfigValueReader14(this)
    )

    internal val adCacheFileRequestRetries = lazy(
        RemoteConfigValueReader15(this)
    )

    internal val adCacheFileRequestTimeout = lazy(
        CacheFileTimeoutProvider(this)
    )

    internal val omidPartnerName: Lazy<String?> = lazy(
        OmidPartnerNameProvider(this)
    )

    internal val omidPartnerVersion = lazy(
        RemoteConfigValueReader18(this)
    )

    internal val eventsTemplateReadyTimeout: Lazy<Long?> = lazy(
        TemplateReadyTimeoutProvider(this)
    )

    /**
     * extraConf is declared non-nullable, unlike the explicitly typed settings above.
     */
    internal val extraConf: Lazy<JSONObject> = lazy(
        ConfigSanitizer(this)
    )

    /**
     * Whether the mediation adapter is asked to forward impressions when this config arrives.
     */
    internal val notifyOnConfigChange: Lazy<Boolean?> = lazy(
        NotifyOnConfigChangeLookup(this)
    )

    /**
     * Prints the whole JSON, so every setting appears wherever the config is logged.
     */
    override fun toString(): String = "RemoteConfig $json"
}
