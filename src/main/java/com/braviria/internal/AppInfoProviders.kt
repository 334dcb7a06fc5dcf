/*
 * Small string suppliers read through LazyServiceHolder: the package name, the language, the
 * installing store and a per-install id. Each computes its value on every call; only the install
 * id is persisted.
 */
package com.braviria.internal

import android.os.Build
import java.util.Locale
import java.util.UUID

/** The app's package name. */
internal class PrefsFactory(private val host: LazyServiceHolder) : () -> String {
    override fun invoke(): String = host.context.packageName
}

/** The app's language. */
internal class CacheFactory(private val host: LazyServiceHolder) : () -> String {
    override fun invoke(): String = Locale.getDefault().language
}

/** The store that installed the app, empty when unknown. */
internal class NetworkFactory(private val host: LazyServiceHolder) : () -> String {
    /**
     * API 30 and above use getInstallSourceInfo, older devices the deprecated
     * getInstallerPackageName; a null answer or any exception yields an empty string.
     */
    override fun invoke(): String = try {
        val pm = host.context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(host.context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(host.context.packageName)
        } ?: ""
    } catch (e: Exception) {
        ""
    }
}

/** An id of this app install, made once and kept in the SDK's preferences. */
internal class ConfigFactory(private val host: LazyServiceHolder) : () -> String {
    override fun invoke(): String {
        val prefs = host.prefsProvider.value
        // The first call stores a new random UUID with apply, which writes asynchronously; later
        // calls return the stored value.
        return prefs.getString("idAppInstance", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("idAppInstance", it).apply()
        }
    }
}
