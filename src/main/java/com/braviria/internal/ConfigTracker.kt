/*
 * Bundles the remote config reader with the DeviceInfo that supplies the user agent for API
 * requests.
 */
package com.braviria.internal

/**
 * What a request to the SDK's API is built from: the api host and prefix, and the user agent.
 */
internal class ConfigTracker(config: RemoteConfigReader, dataResetListener: DeviceInfo) {
    val reader: RemoteConfigReader = config
    val userAgentSource: DeviceInfo = dataResetListener
}
