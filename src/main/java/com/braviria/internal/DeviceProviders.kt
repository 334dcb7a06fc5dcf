/*
 * Provider function objects that DeviceInfo wraps in lazy delegates; each one reads a single
 * device fact on every call.
 */
package com.braviria.internal

import android.content.pm.PackageManager
import android.os.Build

/** The device's codename. */
internal object BatteryLevelProvider : () -> String {
    override fun invoke(): String = Build.DEVICE
}

/** Whether the device has a touchscreen. */
internal class StorageInfoProvider(private val deviceInfo: DeviceInfo) : () -> Boolean {
    override fun invoke(): Boolean =
        deviceInfo.context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}
