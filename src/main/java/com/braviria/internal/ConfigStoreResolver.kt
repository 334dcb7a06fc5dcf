/*
 * Resolves a ConfigStore through Koin. It uses the component's own scope when it has one, and
 * otherwise its Koin root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ConfigStoreResolver internal constructor(
    private val component: KoinComponent
) : () -> ConfigStore {

    override fun invoke() = if (component is KoinScopeComponent) {
        component.scope.get<ConfigStore>()
    } else {
        component.getKoin().scopeRegistry.rootScope.get()
    }
}
