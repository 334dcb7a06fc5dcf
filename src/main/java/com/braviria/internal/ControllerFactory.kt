/*
 * A Koin definition that builds a DeviceInfo from context, idProviders and params, each resolved
 * by type from the given scope; the parameters argument is ignored.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ControllerFactory : Function2<Scope, ParametersHolder, DeviceInfo> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceInfo {
        // If the scope can't resolve any of the three types, scope.get throws and no DeviceInfo is
        // built.
        return DeviceInfo(
            context = scope.get(),
            idProviders = scope.get(),
            params = scope.get(),
        )
    }
}
