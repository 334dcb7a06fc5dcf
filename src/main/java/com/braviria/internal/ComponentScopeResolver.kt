/*
 * Resolves an AdsService from Koin on each invoke: from the component's own scope when it is a
 * KoinScopeComponent, otherwise from the root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ComponentScopeResolver(val component: KoinComponent) : () -> AdsService {
    override fun invoke(): AdsService {
        return if (component is KoinScopeComponent) {
            component.scope.get()
        } else {
            component.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
