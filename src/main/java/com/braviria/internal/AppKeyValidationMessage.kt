/*
 * Lazily supplies the log message for a failed app key validation.
 */
package com.braviria.internal

internal object AppKeyValidationMessage : () -> String {

    override operator fun invoke() = "Couldn't validate app key"
}
