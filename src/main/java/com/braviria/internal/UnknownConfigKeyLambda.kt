/*
 * Builds a log message naming a config key that was not recognized.
 */
package com.braviria.internal

internal class UnknownConfigKeyLambda(
    private val key: String,
) : () -> String {
    override fun invoke(): String = "APTEnv#getConfig unknown key: $key"
}
