/*
 * Koin definition that builds a SessionManager from three scope lookups in constructor order: a
 * RemoteConfigReader, a type-inferred dependency, and one under ApiModule.sessionManagerQualifier.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ServiceBundleFactory : (Scope, ParametersHolder) -> SessionManager {
    override fun invoke(scope: Scope, params: ParametersHolder): SessionManager {
        return SessionManager(
            scope.get<RemoteConfigReader>(),
            scope.get(),
            scope.get(ApiModule.sessionManagerQualifier)
        )
    }
}
