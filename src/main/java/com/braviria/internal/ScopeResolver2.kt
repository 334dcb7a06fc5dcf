/*
 * Resolves AdsService on each call, from the component's own Koin scope when it is a scope
 * component and otherwise from the root scope of its Koin instance.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ScopeResolver2(private val component: KoinComponent) : () -> AdsService {
    override fun invoke(): AdsService {
        return if (component is KoinScopeComponent) {
            component.scope.get<AdsService>()
        } else {
            component.getKoin().scopeRegistry.rootScope.get<AdsService>()
        }
    }
}
