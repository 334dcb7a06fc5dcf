/*
 * Reports whether Google Play services are available for the configured context; if the check
 * throws, it logs a warning and returns false instead of failing.
 */
package com.braviria.internal

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

internal class AppSetAvailabilityCheck(
    private val context: AdvertisingConfigSource,
) : Function0<Boolean> {
    override fun invoke(): Boolean =
        runCatching {
            GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(context.context) == ConnectionResult.SUCCESS
        }.getOrElse {
            LogCategory.CORE.logWarning(AsidUnavailableMessage(it))
            false
        }
}
