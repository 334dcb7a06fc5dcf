/*
 * ApiException with code 1 for validation failures; the one-argument form passes a null cause.
 */
package com.braviria.internal

internal class ValidationException : ApiException {
    constructor(message: String) : super(1, message, null)
    constructor(message: String, cause: Throwable?) : super(1, message, cause)
}
