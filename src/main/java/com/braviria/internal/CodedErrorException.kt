/*
 * Wraps a failure and its cause as an ApiException that always carries code 10009.
 */
package com.braviria.internal

internal class CodedErrorException(
    message: String,
    cause: Throwable,
) : ApiException(
    code = 10009,
    message = message,
    cause = cause,
)
