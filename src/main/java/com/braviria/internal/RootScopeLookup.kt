/*
 * Resolves DeviceInfo from the component's own scope when it has one, otherwise from Koin's root
 * scope; get throws if no definition is registered there.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class RootScopeLookup(private val component: KoinComponent) : () -> DeviceInfo {
  override fun invoke(): DeviceInfo {
    return if (component is KoinScopeComponent) {
      component.scope.get<DeviceInfo>()
    } else {
      component.getKoin().scopeRegistry.rootScope.get<DeviceInfo>()
    }
  }
}
