/*
 * Resolves the List bound under the qualifier from Koin, using the component's own scope when it
 * has one and the root scope otherwise, without parameters.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.qualifier.Qualifier

internal class KoinListResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier
) : () -> Any? {

    override fun invoke(): Any? {
        return if (component is KoinScopeComponent) {
            component.scope.get(List::class, qualifier, null)
        } else {
            component.getKoin()
                .scopeRegistry.rootScope
                .get(List::class, qualifier, null)
        }
    }
}
