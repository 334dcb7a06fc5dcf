package com.braviria.internal

/**
 * Fixed text used when the user agent cannot be obtained.
 */
private object UserAgentErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't get user agent"
    }
}
