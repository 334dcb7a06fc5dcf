/*
 * Keeps GDPR agreement state in the SharedPreferences file "mrgsgdpr". It holds two groups of
 * data: the server's latest compliance (agreement version, time and raw JSON) and what the user
 * agreed to (version, publisher, advertising flag). Every method opens the file through getPrefs.
 * Writes use apply, so they show up in memory at once and reach disk later. reset clears both
 * groups and the MRGS_gdprApplies flag.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.RestrictTo
import org.json.JSONException
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class VersionHandler {

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
    }

    /**
     * Returns null when nothing is stored, when an empty string is stored, or when the stored text
     * fails to parse as JSON.
     */
    fun getLatestCompliance(context: Context): ComplianceInfo? {
        return try {
            getPrefs(context).getString(LATEST_COMPLIANCE, null)?.let {
                if (it.isNotEmpty()) ComplianceInfo(JSONObject(it)) else null
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Couldn't read latest compliance")
            null
        }
    }

    fun getAgreementVersion(context: Context): Int {
        // Returns 1 until a compliance has been saved.
        return getPrefs(context).getInt(SERVER_VERSION, 1)
    }

    fun setAgreementVersion(context: Context, compliance: ComplianceInfo) {
        val prefs = getPrefs(context)
        // A missing key counts as 0. A stored 1 is never overwritten here, but a stored 0 is
        // checked again on each call, so a later compliance that is under GDPR turns it into 1.
        val gdprAppliesNotSet = prefs.getInt("MRGS_gdprApplies", 0) == 0
        val editor = prefs.edit()
        editor.putInt(SERVER_VERSION, compliance.agreementVersion)
        editor.putLong(SERVER_TIME, compliance.agreementTime)
        editor.putString(LATEST_COMPLIANCE, compliance.originalJson.toString())
        if (gdprAppliesNotSet) {
            editor.putInt("MRGS_gdprApplies", if (compliance.isUnderGDPR) 1 else 0)
        }
        editor.apply()
    }

    /**
     * getLong throws if the value was stored as an int, so the fallback reads it as an Int. Any
     * other failure returns 0.
     */
    fun getAgreementTime(context: Context): Long {
        return try {
            getPrefs(context).getLong(SERVER_TIME, 0L)
        } catch (e: Exception) {
            try {
                getPrefs(context).getInt(SERVER_TIME, 0).toLong()
            } catch (e: Exception) {
                0L
            }
        }
    }

    fun getAgreedVersion(context: Context): Int {
        // Returns -1 when the user has never agreed, which is kept apart from the server default
        // of 1.
        return getPrefs(context).getInt("version", -1)
    }

    fun getAgreedPublisher(context: Context): String {
        return getPrefs(context).getString("publisher", "") ?: ""
    }

    /**
     * The version is always overwritten. A null publisher or advertising flag keeps the value
     * stored before.
     */
    fun setAgreedVersion(context: Context, version: Int, publisher: String?, isAdvertisingAccepted: Boolean?) {
        val editor = getPrefs(context).edit()
        editor.putInt("version", version)
        isAdvertisingAccepted?.let { editor.putBoolean("advertising", it) }
        publisher?.let { editor.putString("publisher", it) }
        editor.apply()
    }

    fun isAdvertisingAccepted(context: Context): Boolean {
        // Returns false until a flag has been saved.
        return getPrefs(context).getBoolean("advertising", false)
    }

    fun reset(context: Context) {
        getPrefs(context).edit().clear().apply()
    }

    companion object {
        private const val SERVER_VERSION = "ServerVersion"
        private const val SERVER_TIME = "ServerTime"
        private const val LATEST_COMPLIANCE = "latest_compliance"
        private const val TAG = "MRGSGDPR"
    }
}
