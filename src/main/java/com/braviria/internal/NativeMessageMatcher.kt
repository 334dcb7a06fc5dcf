package com.braviria.internal

/**
 * Matches only native DataEvent instances at ERROR level.
 */
internal object NativeMessageMatcher : Function1<PlayerEvent, Boolean> by { event: PlayerEvent ->
    event is DataEvent && event.source == ScriptType.NATIVE && event.level == ErrorLevel.ERROR
}
