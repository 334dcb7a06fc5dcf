package com.braviria.internal

/** A [PlayerEvent] that carries only its [source]. */
internal class DefaultSourceWrapper(
  source: EventSource,
) : PlayerEvent(source = source)
