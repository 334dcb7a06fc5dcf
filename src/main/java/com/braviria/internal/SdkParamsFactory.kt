/*
 * A Koin definition that creates a UserInfo whose params are resolved by type from the scope; the
 * parameters argument is ignored.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SdkParamsFactory : Function2<Scope, ParametersHolder, UserInfo> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): UserInfo {
        return UserInfo(params = scope.get())
    }
}
