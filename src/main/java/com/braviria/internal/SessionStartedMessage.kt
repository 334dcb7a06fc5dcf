/*
 * Lazily builds the log message announcing a new session with its id.
 */
package com.braviria.internal

internal class SessionStartedMessage(private val session: SessionManager) : () -> Any? {
    override fun invoke(): Any = "Started new session: ${session.session.id}."

}
