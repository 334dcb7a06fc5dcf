package com.braviria.internal

/**
 * Reads source.readLabel() on every call, so callers always see the current value, not a snapshot.
 */
internal class ConfigValueProvider(private val source: ConfigSource2): Function0<Any?> {
    /**
     * Returns the current value of [source]
     */
    override fun invoke(): Any? = source.readLabel()
}
