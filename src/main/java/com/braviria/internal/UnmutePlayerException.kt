/*
 * An ApiException with code 10015 and the message that the player couldn't be unmuted, wrapping
 * the given exception as its cause.
 */
package com.braviria.internal

internal class UnmutePlayerException(e: Exception) : ApiException(
    code = 10015,
    message = "Couldn't unmute player",
    cause = e,
)
