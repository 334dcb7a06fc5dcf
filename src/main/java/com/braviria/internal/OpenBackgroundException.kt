/*
 * API error with the fixed code 10008, used when openBackground fails.
 */
package com.braviria.internal

internal class OpenBackgroundException(
    message: String,
    cause: Throwable?
) : ApiException(10_008, message, cause)
