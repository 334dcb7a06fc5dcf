/*
 * Fetches a LazyServiceHolder from the component's own Koin scope when it has one, otherwise from
 * the root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ScopeResolver(
    private val component: KoinComponent,
) : () -> LazyServiceHolder {
    override fun invoke(): LazyServiceHolder = component.run {
        when (this) {
            is KoinScopeComponent -> scope.get()
            else -> getKoin().scopeRegistry.rootScope.get()
        }
    }
}
