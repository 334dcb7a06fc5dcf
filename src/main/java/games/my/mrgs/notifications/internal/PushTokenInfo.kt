/*
 * Pairs a push provider tag, "google" or "huawei" as the services create it, with its token,
 * convertible to and from JSON.
 */
package games.my.mrgs.notifications.internal

import androidx.annotation.RestrictTo
import org.json.JSONObject

@RestrictTo
internal class PushTokenInfo(val provider: String, val token: String) {

    /**
     * Throws JSONException when either key is missing.
     */
    constructor(json: JSONObject) : this(json.getString("provider"), json.getString("token"))

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("provider", provider)
            put("token", token)
        }
    }

    override fun toString(): String {
        return "PushTokenInfo(provider='$provider', token=$token)"
    }
}
