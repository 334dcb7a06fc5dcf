/*
 * Builds the EventTracker from the RemoteConfigReader and EventQueueSender in the calling scope,
 * so both must be bound before the tracker is first resolved.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin binding that builds [EventTracker] from the resolved [RemoteConfigReader]. */
internal object SingleBindingFactory : (Scope, ParametersHolder) -> EventTracker {
  override fun invoke(
    `$this$single`: Scope,
    it: ParametersHolder,
  ): EventTracker {
    val configReader =
      `$this$single`.get(
        ScopeClassResolver.getKotlinClass(
          `$this$single`,
          "\$this\$single",
          it,
          "it",
          RemoteConfigReader::class.java,
        ),
        null,
        null,
      ) as RemoteConfigReader
    // The sender is looked up directly by class, without the resolver used for the config reader.
    val batchSender = `$this$single`.get(EventQueueSender::class, null, null) as EventQueueSender
    return EventTracker(configReader, batchSender)
  }
}
