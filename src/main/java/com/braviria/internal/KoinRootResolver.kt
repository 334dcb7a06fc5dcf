/*
 * Resolves an EventQueueSender from Koin. A scoped component uses its own scope, and any other
 * component uses the root scope of its Koin instance.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class KoinRootResolver(private val component: KoinComponent) : () -> Any? {

    override fun invoke(): Any? = when (component) {
        is KoinScopeComponent -> component.scope.get<EventQueueSender>()
        else -> component.getKoin().scopeRegistry.rootScope.get<EventQueueSender>()
    }
}
