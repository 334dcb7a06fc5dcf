package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves an [EventTracker] from the component's own scope when it is a [KoinScopeComponent],
 * otherwise from the Koin root scope.
 */
internal class ScopedComponentLookup(
  private val component: KoinComponent,
) : () -> EventTracker {
  /**
   * The check runs on every call, so the scope used is decided at lookup time.
   */
  override fun invoke(): EventTracker =
    if (component is KoinScopeComponent) {
      // A scoped component resolves from its own scope, never falling back to the root scope.
      component.scope.get(clazz = EventTracker::class, qualifier = null, parameters = null)
    } else {
      component.getKoin().scopeRegistry.rootScope.get(
        clazz = EventTracker::class,
        qualifier = null,
        parameters = null,
      )
    }
}
