/*
 * Resolves AdsCenterScope from the owner's own Koin scope when it has one, and otherwise from the
 * root scope of its Koin instance.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ScopeResolverLambda(
    private val owner: KoinComponent,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (owner is KoinScopeComponent) {
            owner.scope.get<AdsCenterScope>()
        } else {
            owner.getKoin().scopeRegistry.rootScope.get<AdsCenterScope>()
        }
}
