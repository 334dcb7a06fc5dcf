/*
 * Gives the device name as manufacturer and model joined by a space.
 */
package com.braviria.internal

import android.os.Build

internal object DeviceModelProvider : () -> String {
    override fun invoke() = Build.MANUFACTURER + " " + Build.MODEL
}
