package com.braviria.internal

/**
 * Fixed log text for a started OMID session.
 */
internal object OmidSessionStartedMessage : () -> String {
    override fun invoke(): String = "Omid session started"
}
