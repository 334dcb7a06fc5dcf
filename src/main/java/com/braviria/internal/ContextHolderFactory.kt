/*
 * Builds an AdvertisingIdProvider from the scope's Context, in the shape of a Koin definition, and
 * returns null instead of throwing.
 */
package com.braviria.internal

import android.content.Context

import com.braviria.internal.LogCategory.CORE

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextHolderFactory : (Scope, ParametersHolder) -> AdvertisingIdProvider? {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AdvertisingIdProvider? {
        var provider: AdvertisingIdProvider? = null
        try {
            provider = AdvertisingIdProvider(scope.get<Context>())
        } catch (throwable: Throwable) {
            CORE.logError(throwable, OaidProviderErrorMessage)
        }
        return provider
    }
}
