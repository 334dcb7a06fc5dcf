/*
 * Returns this app's long version code as a decimal string, read through PackageInfoCompat from
 * the package manager.
 */
package com.braviria.internal

import androidx.core.content.pm.PackageInfoCompat

internal class VersionCodeProvider(
    host: LazyServiceHolder
) : Function0<String> by {
    host.context.packageManager.getPackageInfo(host.context.packageName, 0).let {
        PackageInfoCompat.getLongVersionCode(it).toString()
    }
}
