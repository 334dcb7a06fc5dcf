/*
 * An immutable analytics event whose id defaults to a random UUID and whose time defaults to the
 * current epoch milliseconds at creation.
 */
package com.braviria.internal

import java.util.UUID

internal data class AnalyticsEvent(
    val name: String,
    val id: String = UUID.randomUUID().toString(),
    val time: Long = System.currentTimeMillis(),
    val params: Map<*, *>? = null,
) {
    override fun toString(): String {
        return "Event(name=$name, id=$id, time=$time, params=$params)"
    }
}
