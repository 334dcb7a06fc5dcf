package com.braviria.internal

/** A [PlayerEvent] for [source] that also carries an [offset] and a [limit]. */
internal class SourceWithRange(
  source: ScriptType,
  val offset: Int,
  val limit: Int,
) : PlayerEvent(source = source)
