/*
 * Returns a fixed message for a failure to write a file as bytes.
 */
package com.braviria.internal

internal object WriteBytesErrorMessage : Function0<String> {

    override fun invoke(): String {
        return "Couldn't write file as bytes"
    }
}
