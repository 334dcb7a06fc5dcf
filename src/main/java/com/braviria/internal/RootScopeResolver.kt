/*
 * Gets AdsCenterScope from the component's own scope when it is a scope component, and otherwise
 * from the root scope of its Koin.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class RootScopeResolver(
    private val component: KoinComponent,
) : () -> AdsCenterScope {
    override fun invoke(): AdsCenterScope =
        if (component is KoinScopeComponent) {
            component.scope.get()
        } else {
            component.getKoin().scopeRegistry.rootScope.get()
        }
}
