/*
 * Tells whether Huawei mobile services can be used. It first confirms that the open device class
 * is on the classpath, then asks the Huawei availability API using the owner's context.
 */
package com.braviria.internal

import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability

internal class HuaweiAvailabilityChecker(private val owner: AdvertisingInfoHolder): Function0<Boolean> {
    /**
     * Checks huawei availability by checking huawei api and service presence
     */
    override fun invoke(): Boolean {
        return try {
            try {
                // Probing by name checks for the library before any of its classes are used. A
                // missing class logs its own warning and returns false without reaching the outer
                // handler.
                Class.forName(OPEN_DEVICE_CLASS)
            } catch (e: Throwable) {
                LogCategory.CORE.warn(ClassMissingError(OPEN_DEVICE_CLASS))
                return false
            }
            HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(owner.context) == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            // Any other failure, including one from the availability call, logs an ODID warning
            // and yields false.
            LogCategory.CORE.warn(OdidUnavailableMessage(e))
            false
        }
    }

    private companion object {
        /**
         * Open device class from huawei library
         */
        const val OPEN_DEVICE_CLASS = "com.huawei.hms.opendevice.OpenDevice"
    }
}
