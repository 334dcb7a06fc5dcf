/*
 * Ad error with code 10011 for video playback failures, with a message from the caller.
 */
package com.braviria.internal

internal class PlayVideoException(
    message: String,
    cause: Exception
) : AdException(10011, message, cause)
