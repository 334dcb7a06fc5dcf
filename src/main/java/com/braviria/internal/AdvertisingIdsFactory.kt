/*
 * Builds a ProviderRegistry for Koin by collecting each identifier source the scope can resolve,
 * keyed by its AdvertisingIdType.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AdvertisingIdsFactory : (Scope, ParametersHolder) -> ProviderRegistry {
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ProviderRegistry =
      ProviderRegistry(
          buildMap {
            // getOrNull leaves out unregistered sources instead of throwing, so the map can hold
            // any number of the six entries, including none.
            scope
                .getOrNull<AdvertisingIdHolder>()
                ?.let { holder -> put(AdvertisingIdType.GAID, holder) }
            scope
                .getOrNull<AdvertisingIdProvider>()
                ?.let { provider -> put(AdvertisingIdType.OAID, provider) }
            scope.getOrNull<StoredSessionProvider>()?.let { provider -> put(AdvertisingIdType.AFID, provider) }
            scope
                .getOrNull<AdvertisingConfigSource>()
                ?.let { provider -> put(AdvertisingIdType.ASID, provider) }
            scope
                .getOrNull<AdvertisingInfoHolder>()
                ?.let { holder -> put(AdvertisingIdType.ODID, holder) }
            // Each source goes under its own distinct key, so no entry overwrites another.
            scope
                .getOrNull<ConfigSource2>()
                ?.let { provider -> put(AdvertisingIdType.MRGS_DEVICE_ID, provider) }
          },
      )
}
