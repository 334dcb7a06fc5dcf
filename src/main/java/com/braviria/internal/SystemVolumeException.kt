/*
 * ApiException with the fixed code 20010 for a failed system volume read, keeping the original
 * exception as its cause.
 */
package com.braviria.internal

internal class SystemVolumeException(cause: Exception) : ApiException(20010, "Couldn't get system volume", cause)
