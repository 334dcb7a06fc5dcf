package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin factory creating user info from the scope's params.
 */
internal object SdkParamsFactory : Function2<Scope, ParametersHolder, UserInfoProvider> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): UserInfoProvider {
        return UserInfo(params = scope.get())
    }
}
