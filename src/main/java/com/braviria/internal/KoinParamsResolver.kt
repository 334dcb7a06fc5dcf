/*
 * Resolves a VideoViewModel from Koin with the given parameters, from the component's own scope
 * when it has one, else from the root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class KoinParamsResolver(
    private val component: KoinComponent,
    private val parameters: BidIdParameters
) : () -> Any? {

    override fun invoke(): Any? {
        return if (component is KoinScopeComponent) {
            component.scope.get(VideoViewModel::class, null, parameters)
        } else {
            component.getKoin()
                .scopeRegistry.rootScope
                .get(VideoViewModel::class, null, parameters)
        }
    }
}
