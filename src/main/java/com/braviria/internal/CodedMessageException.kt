/*
 * Exception type that passes a message and numeric code to BraviriaException.
 */
package com.braviria.internal

internal class CodedMessageException(
    message: String,
    code: Int
) : BraviriaException(message, code)
