/*
 * Builds an AdsCenterScope around the AdInfoHolder resolved from the calling Koin scope.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin binding for [AdsCenterScope]. */
internal object PrefetchCacheDefinition : (Scope, ParametersHolder) -> AdsCenterScope {
  override fun invoke(
    `$this$single`: Scope,
    it: ParametersHolder,
  ): AdsCenterScope {
    // A null qualifier and null parameters select the unqualified AdInfoHolder binding, and
    // resolution throws if none is bound.
    val prefetcher =
      `$this$single`.get(
        ScopeClassResolver.getKotlinClass(
          `$this$single`,
          "\$this\$single",
          it,
          "it",
          AdInfoHolder::class.java,
        ),
        null,
        null,
      ) as AdInfoHolder
    return AdsCenterScope(prefetcher)
  }
}
