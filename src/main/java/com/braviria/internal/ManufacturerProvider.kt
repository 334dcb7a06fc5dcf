package com.braviria.internal

import android.os.Build

/**
 * Returns the device manufacturer name reported by android.os.Build.
 */
internal object ManufacturerProvider : () -> String {
    override fun invoke() = Build.MANUFACTURER
}
