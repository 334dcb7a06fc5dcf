/*
 * Koin factory that wraps the Lazy SharedPreferences bound under ApiModule's qualifier in
 * NetworkStats, passing the Lazy itself so no preference is read here.
 */
package com.braviria.internal

import android.content.SharedPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LazyProviderFactory : (Scope, ParametersHolder) -> NetworkStats {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): NetworkStats {
        val lazyPreferences = scope.get<Lazy<SharedPreferences>>(qualifier = ApiModule.qualifier)
        return NetworkStats(valueProvider = lazyPreferences)
    }
}
