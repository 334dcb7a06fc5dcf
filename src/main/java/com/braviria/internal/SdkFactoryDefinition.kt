package com.braviria.internal

import com.braviria.BraviriaParams
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SdkFactoryDefinition {

    /**
     * The parameters holder is not read; every dependency comes from the scope.
     */
    fun create(scope: Scope, parameters: ParametersHolder): EventPayloadBuilder {
        return EventPayloadBuilder(
            appKey = scope.get(QualifierNames.USER_KEY),
            config = scope.get(),
            params = scope.get<BraviriaParams>(),
            mediationSettings = scope.get(),
            admob = scope.get(),
            deviceInfo = scope.get(),
            userInfo = scope.get(),
            gdprChecker = scope.get(),
            config2 = { resolveConfig(scope) },
            settings = { resolveSettings(scope) },
            networkStats = scope.get()
        )
    }

    private fun resolveConfig(scope: Scope) = scope.get<SessionManager>().session

    private fun resolveSettings(scope: Scope) = scope.get<SessionManager>().cache
}
