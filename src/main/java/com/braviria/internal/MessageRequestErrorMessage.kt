/*
 * Supplies the fixed log message for a failed server message request.
 */
package com.braviria.internal

internal object MessageRequestErrorMessage : () -> Any? {
    override fun invoke(): Any = "Couldn't make message request"

}
