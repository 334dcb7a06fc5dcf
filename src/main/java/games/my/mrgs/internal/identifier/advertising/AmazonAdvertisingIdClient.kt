/*
 * Reads the Amazon advertising id and its limit-ad-tracking flag from secure settings, caching
 * both the availability check and the built info in volatile fields guarded by double-checked
 * locking on the object. isAvailable probes both settings once, and getInfo reads them once to
 * build an AmazonInfo that getId and hasId then expose; until getInfo succeeds, getId returns
 * null.
 */
package games.my.mrgs.internal.identifier.advertising

import android.content.Context
import android.provider.Settings
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.identifier.IdClient

@RestrictTo
internal object AmazonAdvertisingIdClient : IdClient {
    @Volatile
    private var _isAvailable: Boolean? = null

    @Volatile
    private var info: IdClient.Info? = null
    override fun getId(): String? {
            // Copying the volatile field into a local reads it once, so the null check and the id
            // come from the same value.
            val current = info
            return current?.id
        }

    override fun hasId(): Boolean {
        return getId() != null
    }

    /**
     * The probe runs only once per process, so a missing setting makes this false for good.
     */
    override fun isAvailable(context: Context): Boolean {
        if (_isAvailable == null) {
            synchronized(this) {
                if (_isAvailable == null) {
                    try {
                        val cr = context.contentResolver
                        // The string result is discarded; getString returns null for a missing
                        // entry, while getInt throws SettingNotFoundException, which is what
                        // decides availability.
                        Settings.Secure.getString(
                            cr,
                            "advertising_id"
                        )
                        Settings.Secure.getInt(
                            cr,
                            "limit_ad_tracking"
                        )
                        _isAvailable = true
                    } catch (error: Settings.SettingNotFoundException) {
                        MRGSLog.warning("AFID is not available, cause: $error")
                        _isAvailable = false
                    }
                }
            }
        }
        return _isAvailable ?: false
    }

    @Throws(Exception::class, Settings.SettingNotFoundException::class)
    override fun getInfo(context: Context): IdClient.Info {
        MRGSLog.function()
        // If limit_ad_tracking is missing, getInt throws, info stays null, and a later call
        // retries the read.
        if (info == null) {
            synchronized(this) {
                if (info == null) {
                    val cr = context.contentResolver
                    // A missing advertising_id becomes an empty id, which hasId still reports as
                    // present because it only checks for null.
                    val vendorId =
                        Settings.Secure.getString(
                            cr,
                            "advertising_id"
                        ) ?: ""
                    val value = Settings.Secure.getInt(
                        cr,
                        "limit_ad_tracking"
                    )
                    // Only the stored value 1 means limited; 0 or any other integer means tracking
                    // is allowed.
                    val isLimitAdTrackingEnabled = value == 1
                    info = AmazonInfo(vendorId, isLimitAdTrackingEnabled)
                }
            }
        }
        return info!!
    }

    private class AmazonInfo(
        private val vendorId: String,
        private val limitAdTrackingEnabled: Boolean
    ) : IdClient.Info {
        override fun getId(): String = vendorId

        override fun isLimitAdTrackingEnabled(): Boolean = limitAdTrackingEnabled

        override fun toString(): String {
            return "AmazonInfo.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" +
                    limitAdTrackingEnabled +
                    '}'
        }
    }
}
