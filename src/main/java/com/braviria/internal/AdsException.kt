/*
 * Wraps an ads failure message and its cause as an AdException with code 19.
 */
package com.braviria.internal

internal class AdsException(message: String, cause: Throwable?) : AdException(
    19,
    message,
    cause
)
