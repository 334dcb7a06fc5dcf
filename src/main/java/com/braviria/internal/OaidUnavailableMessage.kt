/*
 * Builds log message text that includes the cause's toString.
 */
package com.braviria.internal

internal class OaidUnavailableMessage(
    private val cause: Throwable
) : () -> String {

    override fun invoke() = "OAID is not available, cause: $cause"
}
