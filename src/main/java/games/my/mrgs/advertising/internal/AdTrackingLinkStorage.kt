/*
 * Stores tracking links as one JSON array string under a single key in a private SharedPreferences
 * file, and reads them back. Both directions skip entries that fail JSON conversion and log them,
 * so one bad entry does not lose the others.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import org.json.JSONArray
import org.json.JSONException

@RestrictTo
internal class AdTrackingLinkStorage {
    private fun getPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences("games.my.mrgs.advertising.tracking-links", Context.MODE_PRIVATE)

    fun write(context: Context, links: List<AdTrackingLink>): Boolean {
        val array = JSONArray()
        links.forEach {
            try {
                array.put(it.toJson())
            } catch (error: JSONException) {
                MRGSLog.d("MRGSAdvertising(Storage) failed creation json: $error")
            }
        }

        MRGSLog.d("MRGSAdvertising(Storage) saved links: ${array.length()}")
        // The whole stored list is replaced each time, so an empty list clears it. commit writes
        // synchronously and returns whether the write succeeded.
        return getPrefs(context).edit().putString("links", array.toString()).commit()
    }

    fun read(context: Context): List<AdTrackingLink> {
        val links = mutableListOf<AdTrackingLink>()

        val prefs = getPrefs(context)
        val jsonArrayString = prefs.getString("links", null)
        // No stored value, or an empty one, gives an empty list.
        if (jsonArrayString.isNullOrEmpty()) return links

        var array: JSONArray? = null
        try {
            array = JSONArray(jsonArrayString)
        } catch (error: JSONException) {
            MRGSLog.d("MRGSAdvertising failed couldn't read tracking links json: $error")
        }

        // A string that fails to parse is treated the same as an empty array.
        if (array == null || array.length() == 0) return links

        for (i in 0 until array.length()) {
            try {
                links += AdTrackingLink(array.getJSONObject(i)!!)
            } catch (error: JSONException) {
                MRGSLog.d("MRGSAdvertising failed couldn't read tracking link json: $error")
            }
        }

        return links
    }
}
