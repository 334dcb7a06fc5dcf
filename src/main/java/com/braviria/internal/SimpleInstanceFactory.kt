/*
 * A Koin definition function that ignores its scope and parameters and creates a new
 * AdWebChromeClient on each call.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SimpleInstanceFactory : (Scope, ParametersHolder) -> AdWebChromeClient {

    override fun invoke(scope: Scope, parameters: ParametersHolder): AdWebChromeClient {
        return AdWebChromeClient()
    }
}
