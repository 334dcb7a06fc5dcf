/*
 * Koin definition that fetches Context from the scope as soon as it is invoked. It defers building
 * SharedPreferencesProvider until the returned Lazy is first read, and later reads reuse that same
 * instance.
 */
package com.braviria.internal

import android.content.Context
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextLazyFactory :
    (Scope, ParametersHolder) -> Lazy<SharedPreferencesProvider> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): Lazy<SharedPreferencesProvider> {
        val context = scope.get<Context>()

        return lazy {
            SharedPreferencesProvider(
                context = context,
            )
        }
    }
}
