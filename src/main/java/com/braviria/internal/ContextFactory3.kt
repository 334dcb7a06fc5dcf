/*
 * Koin factory that creates an AdvertisingInfoHolder from the scope's Context, logs any failure,
 * and returns null instead of throwing.
 */
package com.braviria.internal

import android.content.Context
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextFactory3 : (Scope, ParametersHolder) -> AdvertisingInfoHolder? {
    override fun invoke(scope: Scope, holder: ParametersHolder): AdvertisingInfoHolder? = runCatching { AdvertisingInfoHolder(scope.get<Context>()) }.onFailure { LogCategory.CORE.log(it, AdvertisingInfoErrorMessage) }.getOrNull()
}
