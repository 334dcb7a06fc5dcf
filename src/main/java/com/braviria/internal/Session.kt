/*
 * Tracks one ad session's id, start time, ad counts and prices. It converts a session to and from
 * JSON using the key names kept in the companion.
 */
package com.braviria.internal

import java.util.UUID

import org.json.JSONObject

internal data class Session(
    val id: String,
    val startTimestamp: Long,
    var adsShown: Int,
    var adsErrors: Int,
    var adsAvgPrice: Double,
    var adsMaxPrice: Double
) {

    /**
     * A fresh session gets a random UUID and a start time in seconds, not milliseconds. For
     * example, 5500 ms becomes 5 because of integer division.
     */
    constructor() : this(
        id = UUID.randomUUID().toString(),
        startTimestamp = System.currentTimeMillis() / 1000,
        adsShown = 0,
        adsErrors = 0,
        adsAvgPrice = 0.0,
        adsMaxPrice = 0.0,
    )

    /**
     * Id and start time are required, and getString and getLong throw JSONException when they are
     * missing. The counts default to 0 and the prices to 0.0.
     */
    constructor(json: JSONObject) : this(
        id = json.getString(ID),
        startTimestamp = json.getLong(START_TIMESTAMP),
        adsShown = json.optInt(ADS_SHOWN),
        adsErrors = json.optInt(ADS_ERRORS),
        adsAvgPrice = json.optDouble(ADS_AVG_PRICE, 0.0),
        adsMaxPrice = json.optDouble(ADS_MAX_PRICE, 0.0)
    )

    /**
     * Writes every field under the same keys the JSON constructor reads, so the output can be
     * loaded back into a Session.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(ID, id)
            put(START_TIMESTAMP, startTimestamp)
            put(ADS_SHOWN, adsShown)
            put(ADS_ERRORS, adsErrors)
            put(ADS_AVG_PRICE, adsAvgPrice)
            put(ADS_MAX_PRICE, adsMaxPrice)
        }
    }
    companion object {
        private const val ID = "id"
        private const val START_TIMESTAMP = "startTimestamp"
        private const val ADS_SHOWN = "adsShown"
        private const val ADS_ERRORS = "adsErrors"
        private const val ADS_AVG_PRICE = "adsAvgPrice"
        private const val ADS_MAX_PRICE = "adsMaxPrice"
    }
}
