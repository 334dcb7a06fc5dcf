package com.braviria.internal

/**
 * Log message for an unknown key passed to `APTEnv#getParameter`.
 */
internal class UnknownParameterMessage(private val key: String) : () -> String {
    /**
     * The key is embedded as given in the log text.
     */
    override fun invoke(): String = "APTEnv#getParameter unknown key: $key"
}
