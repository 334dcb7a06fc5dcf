/*
 * Ad error with code 10013, raised when pausing the video fails.
 */
package com.braviria.internal

internal class PauseVideoException(
    cause: Exception
) : AdException(10013, "Couldn't pause video", cause)
