/*
 * Returns a copy of the remote config's JSON with internal settings removed: debug flags, API host
 * and prefix, timeouts, retry counts, event switches and OMID partner fields.
 */
package com.braviria.internal

import org.json.JSONObject

internal class ConfigSanitizer(private val config: RemoteConfig) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Reparsing the string gives an independent object, so the removals never touch
        // config.json.
        return JSONObject(config.json.toString()).also {
            // remove ignores absent keys, so a config that lacks some of these keys passes
            // through.
            it.remove("debugEnabled")
            it.remove("debugRemoteEnabled")
            it.remove("apiHost")
            it.remove("apiUrlPrefix")
            it.remove("sessionTimeout")
            it.remove("prefetchTimeout")
            it.remove("backgroundUrlTimeout")
            it.remove("eventsTimeout")
            it.remove("eventsMaxRetries")
            it.remove("eventsRetryTimeout")
            it.remove("eventsBackgroundUrlErrorsEnabled")
            it.remove("eventsErrorServerCallEnabled")
            it.remove("eventsIsViewEnabled")
            it.remove("prefetchFileRequestRetries")
            it.remove("prefetchFileRequestTimeout")
            it.remove("adCacheFileRequestRetries")
            it.remove("adCacheFileRequestTimeout")
            it.remove("omidPartnerName")
            it.remove("omidPartnerVersion")
            it.remove("eventsTemplateReadyTimeout")
        }
    }
}
