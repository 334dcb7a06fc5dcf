/*
 * Koin factory that builds a ConfigTracker from the config and data-reset listener found in the
 * given scope. It ignores the parameters it is passed.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ComponentFactory {
    fun create(scope: Scope, parameters: ParametersHolder): ConfigTracker {
        return ConfigTracker(
            config = scope.get(),
            dataResetListener = scope.get()
        )
    }
}
