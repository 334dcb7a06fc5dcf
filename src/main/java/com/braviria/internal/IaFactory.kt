/*
 * Koin factory function that returns a new ConfigStore on every call and ignores its arguments.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object IaFactory : (Scope, ParametersHolder) -> ConfigStore by {
        _: Scope, _: ParametersHolder ->
    ConfigStore()
}
