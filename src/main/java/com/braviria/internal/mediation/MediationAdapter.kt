/*
 * Contract the SDK uses to drive a mediation SDK, covering privacy settings, initialization,
 * logging and revenue reporting; newAdapter supplies the ConfigController implementation.
 */
package com.braviria.internal.mediation

import android.content.Context
import com.braviria.InternalAPI
import com.braviria.internal.ConfigController
import com.braviria.internal.ValidationException

@InternalAPI
public interface MediationAdapter {

    /**
     * Returns actual version of mediation SDK.
     */
    public fun getVersion(): String

    public fun setAgeRestrictedUser(isAgeRestrictedUser: Boolean)

    public fun setConsent(hasPersonalizedAdsConsent: Boolean)

    public fun setConsentString(consentString: String)

    public fun setDoNotSell(value: Boolean)

    public fun isInitialized(): Boolean

    /**
     * Initialization may throw ValidationException, so callers must handle it rather than assume
     * success.
     */
    @Throws(ValidationException::class)
    public fun initialize(context: Context, sdkKey: String)

    public fun enableDebug(debug: Boolean)

    public fun log(message: String, throwable: Throwable?)

    public fun trackRevenue(currency: String, revenue: Double, params: Map<String, Any>)

    public fun setImpressionListeningActivator(activator: () -> Unit)

    public companion object {
        // Each call creates a new ConfigController instance.
        public fun newAdapter(): MediationAdapter = ConfigController()
    }
}
