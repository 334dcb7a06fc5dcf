/*
 * Returns null only for a missing key; a present key goes through optString, which turns
 * non-string values into text.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.RestrictTo
import org.json.JSONObject

@RestrictTo
fun JSONObject.optStringOrNull(name: String): String? {
    return if (has(name)) {
        optString(name)
    } else {
        null
    }
}
