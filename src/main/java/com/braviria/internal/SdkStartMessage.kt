package com.braviria.internal

/**
 * Lazily supplies the log message for the start of SDK initialization.
 */
internal object SdkStartMessage : () -> String {

    override operator fun invoke() = "Braviria SDK - start initialization"
}
