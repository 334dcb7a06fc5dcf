/*
 * Exception with code -1; a null message falls back to the cause's message, then to a default.
 */
package com.braviria.internal

internal class UnknownException : BraviriaException {
    constructor(message: String?) : super(message ?: "Unknown exception.", -1)
    constructor(message: String?, cause: Throwable) : super(-1, message ?: cause.message ?: "Unknown exception.", cause)
}
