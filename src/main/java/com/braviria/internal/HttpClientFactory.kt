/*
 * Matches Koin's definition shape and builds a new Ktor HttpClient on the Android engine,
 * configured by HttpClientConfigurer; the scope and parameters are ignored.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HttpClientFactory : (Scope, ParametersHolder) -> HttpClient {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        HttpClient(Android, HttpClientConfigurer)
}
