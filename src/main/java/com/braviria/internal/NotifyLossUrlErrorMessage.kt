package com.braviria.internal

/**
 * Message supplier used when notifying the loss URL fails.
 */
private object NotifyLossUrlErrorMessage : () -> String {
    override fun invoke(): String {
        return "NotifyLossUrl error"
    }
}
