/*
 * Builds, on demand, a log message that includes the cause's string form.
 */
package com.braviria.internal

internal class AsidUnavailableMessage(private val cause: Throwable) : () -> String {

    override fun invoke(): String = "ASID is not available, cause: $cause"
}
