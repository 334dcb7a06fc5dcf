/*
 * Koin factory that builds an AdvertisingIdHolder from the scope's Context. It logs any failure
 * under the CORE category and returns null instead of throwing.
 */
package com.braviria.internal

import android.content.Context
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextFactory : (Scope, ParametersHolder) -> AdvertisingIdHolder? {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
        runCatching {
            AdvertisingIdHolder(scope.get<Context>())
        }.onFailure {
            LogCategory.CORE.error(it, GaidProviderErrorMessage)
        }.getOrNull()
}
