/*
 * Keeps one consent cache entry in private shared preferences, as a JSON string holding the TCF
 * type and, optionally, the three AppsFlyer consent answers. Both write overloads replace the
 * whole entry. The two readers parse the same string independently, and each returns null when the
 * entry is absent, empty or unreadable. readTCFType maps the stored type back to the enum, while
 * readConsent rebuilds an AppsFlyerConsent from the answer fields.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.RestrictTo

import com.appsflyer.AppsFlyerConsent

import games.my.mrgs.MRGSLog

import org.json.JSONObject

@RestrictTo
internal class Storage(context: Context) {
    private val context = context

    /**
     * Preferences are looked up on every call instead of being held, using the context given at
     * construction.
     */
    private fun prefs(): SharedPreferences {
        return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * True whenever an entry exists, even one that the readers would reject.
     */
    fun hasTctCache(): Boolean {
        val prefs = prefs()
        return prefs.getString(TC_CACHE_KEY, null) != null
    }

    /**
     * Each call overwrites any previous entry, so writing without consent drops answers stored
     * earlier. apply() persists in the background, but readers in the same process see the new
     * value at once.
     */
    fun write(type: TCFType, consent: AppsFlyerConsent? = null) {
        val json = JSONObject().apply {
            put(TYPE_KEY, type.value)
            if (consent != null) {
                put(SUBJECT_KEY, consent.isUserSubjectToGDPR)
                // A null answer (a player outside the GDPR) goes through put(String, Any?), which
                // leaves its key out.
                put(USAGE_KEY, consent.hasConsentForDataUsage as Any?)
                put(PERSONALISATION_KEY, consent.hasConsentForAdsPersonalization as Any?)
            }
        }
        val prefs = prefs()
        prefs.edit().apply {
            putString(TC_CACHE_KEY, json.toString())
            apply()
        }
    }

    fun write(type: TCFType) {
        write(type, null)
    }

    fun readTCFType(): TCFType? {
        val prefs = prefs()
        val string = prefs.getString(TC_CACHE_KEY, null)
        if (string.isNullOrEmpty()) {
            return null
        }

        return try {
            val json = JSONObject(string)
            // optString gives an empty string for a missing type, so a missing or unrecognized
            // type yields null rather than a default.
            return when (json.optString(TYPE_KEY)) {
                TCFType.MANUAL.value -> TCFType.MANUAL
                TCFType.AUTOMATIC.value -> TCFType.AUTOMATIC
                else -> {
                    MRGSLog.d(LOG + "error, unknown tcf type: ${json.optString(TYPE_KEY)}")
                    null
                }
            }

        } catch (e: Exception) {
            MRGSLog.d(LOG + "error, couldn't read tcf type: $e")
            null
        }
    }

    fun readConsent(): AppsFlyerConsent? {
        val prefs = prefs()
        val string = prefs.getString(TC_CACHE_KEY, null)
        if (string.isNullOrEmpty()) {
            return null
        }

        return try {
            val json = JSONObject(string)
            // A missing subject reads as false and a missing answer as null, so a cache written
            // without consent reads back as not subject to GDPR with no answers, not as null.
            val subject: Boolean = json.optBoolean(SUBJECT_KEY)
            // A stored value that is not a boolean makes this cast throw, and the catch turns that
            // into null.
            val usage = json.opt(USAGE_KEY) as Boolean?
            val personalization = json.opt(PERSONALISATION_KEY) as Boolean?
            AppsFlyerConsent(subject, usage, personalization)
        } catch (e: Exception) {
            MRGSLog.d(LOG + "error, couldn't read consent: $e")
            null
        }
    }

    companion object {
        private const val LOG = "MRGSAppsFlyer "
        private const val SETTINGS_NAME = "mrgservice.comon.analytics_shared_preferences"
        private const val TC_CACHE_KEY = "tcfCache"
        private const val TYPE_KEY = "tcfType"
        private const val SUBJECT_KEY = "user_subject_to_gdpr"
        private const val USAGE_KEY = "data_usage"
        private const val PERSONALISATION_KEY = "ads_personalization"
    }
}
