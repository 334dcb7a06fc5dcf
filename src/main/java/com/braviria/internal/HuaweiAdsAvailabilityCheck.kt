/*
 * Decides whether Huawei advertising IDs can be fetched: the identifier class must be loadable and
 * the services check must return 0. Any failure is reported to the core log and yields false.
 */
package com.braviria.internal

import com.huawei.hms.api.HuaweiApiAvailability

internal class HuaweiAdsAvailabilityCheck(
    private val owner: AdvertisingIdProvider
) : () -> Boolean {

    override fun invoke(): Boolean {
        return try {
            try {
                Class.forName(
                    "com.huawei.hms.ads.identifier.AdvertisingIdClient"
                )
            } catch (t: Throwable) {
                LogCategory.CORE.report(
                    ClassNotFoundMessage("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                )
                // Returns from invoke directly, skipping the services check.
                return false
            }
            val availability = HuaweiApiAvailability.getInstance()
            availability.isHuaweiMobileServicesAvailable(
                owner.context
            ) == 0
        } catch (t: Throwable) {
            LogCategory.CORE.report(
                HuaweiCheckErrorMessage(t)
            )
            false
        }
    }
}
