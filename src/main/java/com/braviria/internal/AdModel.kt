/*
 * Parses the server's ad JSON into objects that can't be changed once built. CachedSession reads
 * one ad and turns its resources into Assets and its lossUrls into LossUrlConfig entries.
 * AdInfoBuilder gathers the same parts for an AdInfo.
 */
package com.braviria.internal

import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * One file of an ad: where to fetch it and its name in the ad's folder. A required file is shared
 * through the prefetch folder.
 */
internal class Asset(json: JSONObject) {
    /**
     * getString and URL throw on a missing key or a malformed url, so one bad entry fails the
     * parse of the whole ad.
     */
    val url: URL = URL(json.getString("url"))
    val fileName: String = json.getString("fileName")
    /**
     * If "required" is absent, optBoolean gives false.
     */
    val required: Boolean = json.optBoolean("required", false)

    override fun toString(): String = "Asset(fileName=$fileName, url=$url, required=$required)"
}

/** One file of the prefetch manifest. */
internal class CacheEntry(json: JSONObject) {
    val url: URL = URL(json.getString("url"))
    val fileName: String = json.getString("fileName")
}

/**
 * The ad that the server answered with; it is also kept as data.json in the ad's folder.
 */
internal class CachedSession(val json: JSONObject) {
    /**
     * idBid is mandatory, and name returns the same value.
     */
    val bidId: String = json.getString("idBid")
    val name: String get() = bidId
    val withOmidSdk: Boolean = json.optBoolean("withOmidSdk", false)
    /**
     * A missing resources or lossUrls array gives an empty list. An element that isn't an object
     * makes getJSONObject throw.
     */
    val resources: List<Asset> = json.optJSONArray("resources").objects().map(::Asset)
    val lossUrls: List<LossUrlConfig> = json.optJSONArray("lossUrls").objects().map(::LossUrlConfig)
    val serverPayload: JSONObject? = json.optJSONObject("serverPayload")

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
}

/** The parts of an ad that its [AdInfo] keeps. */
internal class AdInfoBuilder {
    var assets: List<Asset> = emptyList()
    var withOmidSdk: Boolean = false
    var lossUrls: List<LossUrlConfig> = emptyList()
    var serverPayload: JSONObject? = null
}
