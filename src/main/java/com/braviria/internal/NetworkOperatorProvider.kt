/*
 * Formats the SIM network operator code with an underscore after three digits, e.g. "25001"
 * becomes "250_01".
 */
package com.braviria.internal

import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

internal class NetworkOperatorProvider(
    private val deviceInfo: DeviceInfo,
) : () -> String {
    override fun invoke(): String =
        try {
            ContextCompat.getSystemService(deviceInfo.context, TelephonyManager::class.java)
                ?.networkOperator
                ?.let {
                    // An absent or empty operator returns empty text; shorter-than-three values
                    // throw and are caught below.
                    if (it.isEmpty()) {
                        return@let ""
                    }

                    "${it.substring(0, 3)}_${it.substring(3)}"
                } ?: ""
        } catch (e: Exception) {
            LogCategory.CORE.e(e, OperatorPlmnErrorMessage)

            ""
        }
}
