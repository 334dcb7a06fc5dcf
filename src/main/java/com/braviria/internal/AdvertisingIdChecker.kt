/*
 * Reports whether the advertising id settings can be read from the device's secure settings, and
 * logs a warning when they cannot.
 */
package com.braviria.internal

import android.provider.Settings

internal class AdvertisingIdChecker(
    private val owner: StoredSessionProvider
    ) : Function0<Boolean> {

    /**
     * Checks advertising id availability by checking settings
     */
    override fun invoke(): Boolean {
        val contentResolver = owner.context.contentResolver
        return try {
            // The values are discarded, and only whether the lookups succeed matters. getString
            // returns null for a missing key instead of throwing, so only a missing limit setting
            // leads to false.
            Settings.Secure.getString(contentResolver, ADVERTISING_ID)
            Settings.Secure.getInt(contentResolver, LIMIT_AD_TRACKING)
            true
        } catch (e: Settings.SettingNotFoundException) {
            LogCategory.CORE.warn(AfidUnavailableMessage(e))
            false
        }
    }

    private companion object {
        const val ADVERTISING_ID = "advertising_id"
        const val LIMIT_AD_TRACKING = "limit_ad_tracking"
    }
}
