package com.braviria.internal

/**
 * Logged when the ASID request cannot be made.
 */
internal object AsidRequestErrorMessage: Function0<String> {

    /**
     * Error log message for unavailable ASID
     */
    override fun invoke(): String = "Couldn't request ASID"
}
