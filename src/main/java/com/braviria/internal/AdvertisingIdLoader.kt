/*
 * Reads the advertising id and the limit-ad-tracking flag from secure settings and stores them in
 * the holder. The stored value is what gets returned, and any exception is logged and yields null.
 */
package com.braviria.internal

import android.provider.Settings

internal class AdvertisingIdLoader(private val holder: StoredSessionProvider) {

    @Suppress("TooGenericExceptionCaught")
    suspend fun load(): AdvertisingIdInfo? =
        try {
            val cr = holder.context.contentResolver
            // A missing id becomes an empty string rather than failing the load.
            val id = Settings.Secure.getString(cr, "advertising_id") ?: ""
            // The flag is true only for the value 1. This overload of getInt throws
            // SettingNotFoundException when the setting is absent, which lands in the catch and
            // makes the result null.
            val enabled = 1 == Settings.Secure.getInt(cr, "limit_ad_tracking")
            holder.data = AdvertisingIdInfo(id, enabled)
            holder.data
        } catch (e: Exception) {
            LogCategory.CORE.logError(e, AdvertisingIdErrorMessage)
            null
        }
}
