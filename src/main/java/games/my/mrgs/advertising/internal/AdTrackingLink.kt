/*
 * Holds one tracking URL and its failure counter, and converts both to and from a JSON object with
 * "link" and "attempts" keys.
 */
package games.my.mrgs.advertising.internal

import androidx.annotation.RestrictTo
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

@RestrictTo
internal class AdTrackingLink(
    val link: String,
    val attempts: AtomicInteger = AtomicInteger(0),
) {

    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(json.getString("link"), AtomicInteger(json.getInt("attempts")))

    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("link", link)
            put("attempts", attempts.get())
        }
}
