/*
 * Koin factory function that resolves an Android Context from the scope and returns a Lazy
 * SharedPreferences built by PreferencesProvider. The Context is resolved at once, while the
 * preferences are created only on first access of the Lazy.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextLazyFactory2 : (Scope, ParametersHolder) -> Lazy<SharedPreferences> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Lazy<SharedPreferences> {
        val androidContext = scope.get<Context>(ScopeClassResolver.getKotlinClass(scope, "\$this\$factory", parametersHolder, "it", Context::class.java), null, null)

        return lazy(PreferencesProvider(androidContext))
    }
}
