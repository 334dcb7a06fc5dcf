/*
 * Builds the warning text about an unavailable advertising id when invoked, including the settings
 * exception.
 */
package com.braviria.internal

import android.provider.Settings

internal class AfidUnavailableMessage(private val cause: Settings.SettingNotFoundException): Function0<String> {

    /**
     * Log message for afid unavailable
     */
    override fun invoke(): String = "AFID is not available, cause: $cause"
}
