/*
 * Lazily supplies the log message for a failed operator name lookup.
 */
package com.braviria.internal

internal object OperatorNameErrorMessage : () -> String {

    override operator fun invoke() = "Couldn't get operator name"
}
