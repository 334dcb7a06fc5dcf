package com.braviria.internal

/**
 * Forwards code, message and cause unchanged to BraviriaException.
 */
internal class WrappedErrorException(code: Int, message: String, cause: ErrorCause) : BraviriaException(code, message, cause)
