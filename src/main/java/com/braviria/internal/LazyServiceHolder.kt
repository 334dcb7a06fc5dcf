package com.braviria.internal

import android.content.Context

/**
 * Holds each service as a lazy value so none is built until first read.
 */
internal class LazyServiceHolder(
    val context: Context,
    val prefsProvider: Lazy<android.content.SharedPreferences>
) {
    val prefsService = lazy(PrefsFactory(this))

    val cacheService = lazy(CacheFactory(this))

    val networkService = lazy(NetworkFactory(this))

    val sessionService = lazy(VersionNameProvider(this))

    val loggerService = lazy(VersionCodeProvider(this))

    val configService = lazy(ConfigFactory(this))
}
