/*
 * Builds a JsBridge by resolving all nine constructor arguments by type from the Koin scope,
 * ignoring the passed parameters.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ParamsFactory : (Scope, ParametersHolder) -> JsBridge {
    override fun invoke(scope: Scope, it: ParametersHolder) = JsBridge(
        scope.get(parameters = null),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
