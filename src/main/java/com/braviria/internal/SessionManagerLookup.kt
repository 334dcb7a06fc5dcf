/*
 * Resolves SessionManager on each call, from the component's own scope when it is a
 * KoinScopeComponent and otherwise from its Koin root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class SessionManagerLookup(
    private val component: KoinComponent
) : Function0<Any?> {

    @Suppress("RemoveExplicitTypeArguments")
    override fun invoke(): Any? {
        if (component is KoinScopeComponent) {
            return component.scope.get<SessionManager>(clazz = SessionManager::class)
        } else {
            return component.getKoin().scopeRegistry.rootScope.get<SessionManager>(
                clazz = SessionManager::class
            )
        }
    }
}
