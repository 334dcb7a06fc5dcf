/*
 * Resolves SDK settings by layering the remote config, the developer config and a built-in
 * default. Getters read afresh, so a newly set remoteConfig applies at once.
 */
package com.braviria.internal

import com.braviria.BraviriaConfig

internal class RemoteConfigReader(
    private val devConfig: BraviriaConfig
) {
    var remoteConfig: RemoteConfig? = null

    val apiHost
        get() = remoteConfig?.apiHost?.value as String? ?: devConfig.apiHost
        ?: "client-api.vendor.example"

    val apiUrlPrefix
        get() = remoteConfig?.apiUrlPrefix?.value as String? ?: devConfig.apiUrlPrefix ?: "api/"

    /**
     * Unlike the other getters, the developer setting wins over the remote one here.
     */
    val isDebugEnabled
        get() = devConfig.debugEnabled ?: (remoteConfig?.debugEnabled?.value as Boolean?) ?: false

    val prefetchTimeoutMs
        get() = ((remoteConfig?.prefetchTimeout?.value as Long?) ?: devConfig.prefetchTimeout)?.takeIf { it > 0L } ?: 3600000L

    val sessionTimeoutMs
        get() = ((remoteConfig?.sessionTimeout?.value as Long?) ?: devConfig.sessionTimeout)?.takeIf { it > 0L } ?: 10 * 60 * 1000L
}
