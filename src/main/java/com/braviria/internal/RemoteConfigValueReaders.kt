/*
 * Each reader checks the key with has before reading, so an absent key gives null rather than the
 * opt default. A key that is present but of the wrong type still gives the opt fallback:
 * {"prefetchTimeout":"abc"} gives 0. config.json is read on every call, so the reader uses the
 * current config.
 */
package com.braviria.internal

/**
 * Remote config readers; each returns null when the key is absent.
 */
internal class RemoteConfigValueReader5(private val config: RemoteConfig) : () -> Long? {
    override fun invoke(): Long? = config.json.takeIf { it.has("prefetchTimeout") }?.optLong("prefetchTimeout")
}

internal class RemoteConfigValueReader13(private val config: RemoteConfig) : () -> Int? {
    override fun invoke(): Int? =
        config.json.takeIf { it.has("prefetchFileRequestRetries") }?.optInt("prefetchFileRequestRetries")
}

internal class RemoteConfigValueReader14(private val config: RemoteConfig) : () -> Long? {
    override fun invoke(): Long? =
        config.json.takeIf { it.has("prefetchFileRequestTimeout") }?.optLong("prefetchFileRequestTimeout")
}

internal class RemoteConfigValueReader15(private val config: RemoteConfig) : () -> Int? {
    override fun invoke(): Int? =
        config.json.takeIf { it.has("adCacheFileRequestRetries") }?.optInt("adCacheFileRequestRetries")
}

internal class RemoteConfigValueReader18(private val config: RemoteConfig) : () -> String? {
    override fun invoke(): String? =
        config.json.takeIf { it.has("omidPartnerVersion") }?.optString("omidPartnerVersion")
}

internal class NotifyOnConfigChangeLookup(private val config: RemoteConfig) : () -> Boolean? {
    /**
     * A present value that cannot be read as a boolean gives false.
     */
    override fun invoke(): Boolean? =
        config.json.takeIf { it.has("notifyOnConfigChange") }?.optBoolean("notifyOnConfigChange")
}
