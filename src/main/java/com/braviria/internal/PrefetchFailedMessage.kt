package com.braviria.internal

/**
 * Fixed log text for a failed resource prefetch.
 */
internal object PrefetchFailedMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't prefetch resources"
    }
}
