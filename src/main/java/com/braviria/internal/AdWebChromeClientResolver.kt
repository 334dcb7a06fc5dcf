/*
 * Resolves an AdWebChromeClient through Koin. It uses the component's own scope when the component
 * is a KoinScopeComponent, and otherwise the root scope of its Koin instance.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class AdWebChromeClientResolver internal constructor(
    private val component: KoinComponent
) : () -> AdWebChromeClient {

    override fun invoke() = if (component is KoinScopeComponent) {
        component.scope.get<AdWebChromeClient>()
    } else {
        component.getKoin().scopeRegistry.rootScope.get()
    }
}
