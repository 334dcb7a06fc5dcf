package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves an [OmidActivator] from the component's own scope when it is a [KoinScopeComponent],
 * otherwise from the Koin root scope.
 */
internal class ScopedOmidActivatorLookup(
  private val component: KoinComponent,
) : () -> OmidActivator {
  /**
   * Re-evaluated on every call; a scope component never falls back to root.
   */
  override fun invoke(): OmidActivator =
    if (component is KoinScopeComponent) {
      component.scope.get(clazz = OmidActivator::class, qualifier = null, parameters = null)
    } else {
      // Non-scoped components resolve from the root scope, so they share its instance.
      component.getKoin().scopeRegistry.rootScope.get(
        clazz = OmidActivator::class,
        qualifier = null,
        parameters = null,
      )
    }
}
