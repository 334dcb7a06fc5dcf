/*
 * Koin definition that builds an AdvertisingConfigSource from an injected dependency; any
 * Throwable is logged and yields null.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextFactoryDefinition : (Scope, ParametersHolder) -> AdvertisingConfigSource? {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AdvertisingConfigSource? =
        try {
            AdvertisingConfigSource(scope.get())
        } catch (e: Throwable) {
            LogCategory.CORE.e(e, AsidProviderErrorMessage)
            null
        }
}
