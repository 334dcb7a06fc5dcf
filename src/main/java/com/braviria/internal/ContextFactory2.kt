/*
 * Koin definition that builds a StoredSessionProvider from a dependency resolved in the scope;
 * parametersHolder is ignored. Any Throwable, including a failed resolution, is logged and gives
 * null instead of propagating.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextFactory2 : (Scope, ParametersHolder) -> StoredSessionProvider? {

    override operator fun invoke(scope: Scope, parametersHolder: ParametersHolder): StoredSessionProvider? =
        try {
            StoredSessionProvider(scope.get())
        } catch (t: Throwable) {
            LogCategory.CORE.logError(t, AfidProviderErrorMessage)
            null
        }
}
