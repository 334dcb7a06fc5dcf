/*
 * Builds the log text reporting initialization time in milliseconds.
 */
package com.braviria.internal

internal class InitFinishedLogMessage(
    private val initDuration: Long,
) : () -> String {
    override fun invoke() = "Braviria SDK - initialization has finished: ${initDuration}ms"
}
