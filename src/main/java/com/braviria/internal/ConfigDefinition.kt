package com.braviria.internal

import com.braviria.BraviriaConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin binding that builds [RemoteConfigReader] from a provided [BraviriaConfig]. */
internal object ConfigDefinition : (Scope, ParametersHolder) -> RemoteConfigReader {
  /**
   * Fails if no BraviriaConfig is bound in the scope or parameters.
   */
  override fun invoke(`$this$single`: Scope, it: ParametersHolder): RemoteConfigReader {
    // The lookup class is obtained through ScopeClassResolver instead of a direct class literal.
    val config =
      `$this$single`.get(
        ScopeClassResolver.getKotlinClass(
          `$this$single`,
          "\$this\$single",
          it,
          "it",
          BraviriaConfig::class.java,
        ),
        null,
        null,
      ) as BraviriaConfig
    return RemoteConfigReader(config)
  }
}
