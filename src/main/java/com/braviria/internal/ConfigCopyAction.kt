/*
 * Copies delivery fields from a cached session into an ad-info builder, overwriting whatever the
 * builder held.
 */
package com.braviria.internal

internal class ConfigCopyAction(private val source: CachedSession) : (AdInfoBuilder) -> Unit {

    override operator fun invoke(config: AdInfoBuilder) {
        // The session's resources become the builder's assets.
        config.assets = source.resources
        config.lossUrls = source.lossUrls
        config.withOmidSdk = source.withOmidSdk
        config.serverPayload = source.serverPayload
    }
}
