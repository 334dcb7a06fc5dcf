package com.braviria.internal

/** A [PlayerEvent] that carries only its [source]. */
internal class DefaultSourceWrapper(
  source: ScriptType,
) : PlayerEvent(source = source)
