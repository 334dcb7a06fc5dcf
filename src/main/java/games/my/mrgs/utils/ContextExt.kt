/*
 * Asks the package manager which package installed this app. It uses the install-source call from
 * Android 11 and the older call before that; any exception gives null.
 */
package games.my.mrgs.utils

import android.content.Context
import android.os.Build

/**
 * Package name of the store that installed this app, or null (sideloaded, or unknown).
 */
fun Context.getInstallerPackageName(): String? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
    }
} catch (e: Exception) {
    null
}
