/*
 * Lazily builds the log text for odid provider creation failure.
 */
package com.braviria.internal

internal object OdidProviderErrorMessage : () -> String {
    override fun invoke() = "Couldn't create odid provider"
}
