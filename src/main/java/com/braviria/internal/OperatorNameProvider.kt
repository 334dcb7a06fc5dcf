/*
 * Returns the network operator name from TelephonyManager. An unavailable service, a null name or
 * any exception (which is logged) all give an empty string.
 */
package com.braviria.internal

import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

internal class OperatorNameProvider(private val owner: DeviceInfo) : () -> String {

    override operator fun invoke(): String =
        try {
            ContextCompat.getSystemService(owner.context, TelephonyManager::class.java)
                ?.networkOperatorName ?: ""
        } catch (e: Exception) {
            LogCategory.CORE.logError(e, OperatorNameErrorMessage)
            ""
        }
}
