package com.braviria.internal

/**
 * Fixed log text for a failed file write.
 */
internal object WriteFileFailedMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't write file"
    }
}
