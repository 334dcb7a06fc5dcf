package com.braviria.internal

/**
 * Player event with no payload, tagged with the NATIVE script type.
 */
internal class NativeSource internal constructor() : PlayerEvent(ScriptType.NATIVE)
