package com.braviria.internal

/**
 * Shared message instance; no state is captured.
 */
internal object AsidProviderErrorMessage : Function0<String> {
    /**
     * Log error message for ASID
     */
    override fun invoke(): String = "Couldn't create asid provider"
}
