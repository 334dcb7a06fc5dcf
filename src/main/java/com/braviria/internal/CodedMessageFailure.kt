/*
 * Separate BraviriaException subtype with the same message and code constructor.
 */
package com.braviria.internal

internal class CodedMessageFailure(
    message: String,
    code: Int
) : BraviriaException(message, code)
