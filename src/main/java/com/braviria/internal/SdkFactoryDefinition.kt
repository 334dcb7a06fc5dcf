/*
 * Koin factory that builds an EventPayloadBuilder from dependencies resolved in the given scope.
 * The app key is looked up by its qualifier.
 */
package com.braviria.internal

import com.braviria.BraviriaParams
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SdkFactoryDefinition {

    fun create(scope: Scope, parameters: ParametersHolder): EventPayloadBuilder {
        return EventPayloadBuilder(
            appKey = scope.get(QualifierNames.appKeyQualifier),
            config = scope.get(),
            params = scope.get<BraviriaParams>(),
            mediationSettings = scope.get(),
            appInfo = scope.get(),
            deviceInfo = scope.get(),
            userInfo = scope.get(),
            consentManager = scope.get(),
            sessionProvider = { resolveConfig(scope) },
            lastKnownImpression = { resolveSettings(scope) },
            networkStatsProvider = scope.get()
        )
    }

    /**
     * This is called through the sessionProvider lambda, so the SessionManager lookup and session
     * read happen each time the builder asks for them, not when the builder is created.
     */
    private fun resolveConfig(scope: Scope) = scope.get<SessionManager>().session

    /**
     * Uses the same deferred lookup to feed lastKnownImpression from the manager's cache at call
     * time.
     */
    private fun resolveSettings(scope: Scope) = scope.get<SessionManager>().cache
}
