/*
 * Reads the optional backgroundUrlTimeout from the remote config JSON, returning null when absent.
 */
package com.braviria.internal

internal class BackgroundTimeoutGetter(private val config: RemoteConfig) : () -> Long? {

	override fun invoke(): Long? =
		if (config.json.has("backgroundUrlTimeout")) {
			config.json.optLong("backgroundUrlTimeout")
		} else null
}
