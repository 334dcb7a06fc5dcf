/*
 * Builds a RepositoryHolder around the AdsProvider resolved from the calling Koin scope, creating
 * a new holder on each invocation.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin factory binding for [RepositoryHolder]. */
internal object FactoryWrapperDefinition : (Scope, ParametersHolder) -> RepositoryHolder {
  override fun invoke(
    `$this$factory`: Scope,
    it: ParametersHolder,
  ): RepositoryHolder {
    // A null qualifier and null parameters select the unqualified AdsProvider binding, and
    // resolution fails if none is bound.
    val adsProvider =
      `$this$factory`.get(
        ScopeClassResolver.getKotlinClass(
          `$this$factory`,
          "\$this\$factory",
          it,
          "it",
          AdsProvider::class.java,
        ),
        null,
        null,
      ) as AdsProvider
    return RepositoryHolder(adsProvider)
  }
}
