/*
 * Player event without payload, tagged with the script source the caller gives.
 */
package com.braviria.internal

internal class SourceEvent(source: ScriptType) : PlayerEvent(source = source)
