package com.braviria.internal

/**
 * Produces the message lazily, so the string is built only if the entry is logged.
 */
internal class OdidUnavailableMessage(private val cause: Throwable): Function0<String> {
    /**
     * Log entry on unavailable ODID
     */
    override fun invoke(): String = "ODID is not available, cause: $cause"
}
