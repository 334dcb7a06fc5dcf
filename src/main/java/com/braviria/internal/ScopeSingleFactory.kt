/*
 * Koin definition that ignores scope and parameters and constructs an OmidActivator on each call.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val ScopeSingleFactory = { _: Scope, _: ParametersHolder ->
    OmidActivator()
}
