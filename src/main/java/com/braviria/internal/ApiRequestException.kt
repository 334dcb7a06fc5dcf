/*
 * Wraps a message and optional cause in an AdException with a fixed code.
 */
package com.braviria.internal

internal class ApiRequestException(
    message: String,
    cause: Exception?,
) : AdException(10007, message, cause)
