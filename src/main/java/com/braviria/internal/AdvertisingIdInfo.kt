/*
 * Pairs an advertising id with its limit-tracking flag and compares instances by both fields.
 */
package com.braviria.internal

internal class AdvertisingIdInfo(
    val id: String,
    val isLimitAdTracking: Boolean,
) {
    override fun equals(other: Any?) =
        if (this === other) true
        else if (other !is AdvertisingIdInfo) false
        else id == other.id && isLimitAdTracking == other.isLimitAdTracking

    /**
     * Mixes both fields the same way equals compares them, so equal instances always hash alike.
     */
    override fun hashCode() = 31 * id.hashCode() + isLimitAdTracking.hashCode()
    override fun toString() = "IdInfo(id=$id, isLimitAdTracking=$isLimitAdTracking)"
}
