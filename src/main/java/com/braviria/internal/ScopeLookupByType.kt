/*
 * Resolves SessionManager from the component's own scope when it has one, otherwise from Koin's
 * root scope; get throws if no definition is registered there.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ScopeLookupByType(private val component: KoinComponent) : () -> SessionManager {
  override fun invoke(): SessionManager {
    return if (component is KoinScopeComponent) {
      component.scope.get<SessionManager>()
    } else {
      component.getKoin().scopeRegistry.rootScope.get<SessionManager>()
    }
  }
}
