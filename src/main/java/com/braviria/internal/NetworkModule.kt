package com.braviria.internal

import io.ktor.client.HttpClient

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin factory for [RequestExecutor]; resolves its dependencies from the scope
 * and forwards HTTP errors to [EventTracker].
 */
internal object NetworkModule : (Scope, ParametersHolder) -> RequestExecutor {
    /**
     * A new executor is created per resolution; the factory ignores the parameters passed in.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): RequestExecutor =
        RequestExecutor(
            scope.get<HttpClient>(),
            scope.get<EventPayloadBuilder>(),
            scope.get<ConfigTracker>(),
            scope.get<AppStateStore>(),
            HttpErrorForwarder(scope.get<EventTracker>()),
        )
}
