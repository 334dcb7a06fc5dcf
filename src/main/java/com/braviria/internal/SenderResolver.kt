package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves an EventQueueSender through Koin, from the component's scope if it has one and
 * otherwise from the Koin root scope.
 */
internal class SenderResolver(
    private val component: KoinComponent
) : () -> EventQueueSender {

    override fun invoke() = if (component is KoinScopeComponent) {
        component.scope.get<EventQueueSender>()
    } else {
        component.getKoin().scopeRegistry.rootScope.get()
    }
}
