/*
 * Koin factory that builds ConfigSource2 from the scope's Context; any failure, including a
 * missing Context, is logged and yields null instead of throwing.
 */
package com.braviria.internal

import android.content.Context

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextFactoryLambda : Function2<Scope, ParametersHolder, Any?> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): Any? =
        runCatching {
            ConfigSource2(scope.get<Context>())
        }.getOrElse {
            LogCategory.CORE.logError(it, DeviceIdErrorMessage)
            null
        }
}
