/*
 * A Koin definition function that ignores its scope and parameters and returns the
 * MediationSettings object itself.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultSingleProvider : (Scope, ParametersHolder) -> MediationSettings {

    override fun invoke(scope: Scope, parameters: ParametersHolder): MediationSettings {
        return MediationSettings
    }
}
