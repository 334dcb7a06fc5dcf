/*
 * An ApiException with fixed code 10012 and a fixed message for a failed video resume, keeping the
 * original cause.
 */
package com.braviria.internal

internal class VideoResumeException(cause: Exception) :
    ApiException(10012, "Couldn't resume video", cause)
