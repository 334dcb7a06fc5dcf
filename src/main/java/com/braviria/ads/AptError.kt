/*
 * An Exception that carries a numeric code along with the message and an optional cause. It is
 * open, so subclasses can add kinds of error.
 */
package com.braviria.ads

/**
 * An SDK error with its code; every error the SDK hands to a callback is one of these.
 */
public open class AptError(
    public val code: Int,
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Shows the code and message only; the cause is left out.
     */
    override fun toString(): String = "AptError(code=$code, message=$message)"
}
