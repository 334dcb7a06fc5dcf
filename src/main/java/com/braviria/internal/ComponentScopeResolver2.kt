package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Looks up SessionManager on every call rather than once, so each call uses whatever the scope
 * holds at that time.
 */
internal class ComponentScopeResolver2(
    private val component: KoinComponent,
) : () -> SessionManager {
    override fun invoke(): SessionManager {
        // Resolve from the component's own scope when it has one, else from the root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get()
        } else {
            component.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
