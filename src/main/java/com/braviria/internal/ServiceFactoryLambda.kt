/*
 * Builds an AdsService in a Koin scope from three dependencies in that scope. The class of
 * RemoteConfigReader is resolved through ScopeClassResolver from the scope, the parameters and
 * their names, and the other two use their class literals.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ServiceFactoryLambda : Function2<Scope, ParametersHolder, Any?> {

    @Suppress("RemoveExplicitTypeArguments")
    override fun invoke(
        `$this$single`: Scope,
        it: ParametersHolder
    ): Any? {
        return AdsService(
            remoteConfigReader = `$this$single`.get<RemoteConfigReader>(
                clazz = ScopeClassResolver.getKotlinClass(
                    `$this$single`,
                    "\$this\$single",
                    it,
                    "it",
                    RemoteConfigReader::class.java
                )
            ),
            requestExecutor = `$this$single`.get<RequestExecutor>(clazz = RequestExecutor::class),
            prefsHolder = `$this$single`.get<PrefsHolder>(clazz = PrefsHolder::class)
        )
    }
}
