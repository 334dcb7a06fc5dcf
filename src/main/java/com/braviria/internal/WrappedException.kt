/*
 * Wraps any throwable as an ads runtime error with code -1, keeping its message.
 */
package com.braviria.internal

internal class WrappedException(cause: Throwable) : AdsRuntimeException(-1, cause.message ?: "", cause)
