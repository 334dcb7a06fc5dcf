/*
 * Reports whether the "braviria" tag is loggable at DEBUG, treating any exception from the check
 * as false.
 */
package com.braviria.internal

import android.util.Log

internal object LogEnabledCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return try {
            Log.isLoggable(
                "braviria",
                Log.DEBUG
            )
        } catch (t: Exception) {
            false
        }
    }
}
