package com.braviria.internal

/**
 * Matches only native ErrorEvent2 instances at ERROR level.
 */
internal object NativeMessageMatcher : Function1<PlayerEvent, Boolean> by { event: PlayerEvent ->
    event is ErrorEvent2 && event.source == ScriptType.NATIVE && event.level == ErrorLevel.ERROR
}
