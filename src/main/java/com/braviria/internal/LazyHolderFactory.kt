/*
 * Koin definition that builds a GdprChecker from the dependency registered under
 * ApiModule.gdprCheckerQualifier, ignoring the parameters.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LazyHolderFactory : (Scope, ParametersHolder) -> GdprChecker {
    override fun invoke(scope: Scope, params: ParametersHolder): GdprChecker {
        return GdprChecker(scope.get(ApiModule.gdprCheckerQualifier))
    }
}
