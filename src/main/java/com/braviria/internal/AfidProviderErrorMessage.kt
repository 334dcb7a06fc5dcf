package com.braviria.internal

/**
 * Lazy log message for failed StoredSessionProvider creation.
 */
internal object AfidProviderErrorMessage : () -> String {

    override operator fun invoke() = "Couldn't create afid provider"
}
