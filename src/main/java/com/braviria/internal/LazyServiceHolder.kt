/*
 * Holds values that are each computed once, on first access, by a factory that is given this
 * holder so it can read context and preferences.
 */
package com.braviria.internal

import android.content.Context

internal class LazyServiceHolder(
    val context: Context,
    val prefsProvider: Lazy<android.content.SharedPreferences>
) {
    val packageName = lazy(PrefsFactory(this))

    val language = lazy(CacheFactory(this))

    val installerName = lazy(NetworkFactory(this))

    val versionName = lazy(VersionNameProvider(this))

    val versionCode = lazy(VersionCodeProvider(this))

    val appInstanceId = lazy(ConfigFactory(this))
}
