/*
 * Supplies the fixed message that MessageFileStore.saveMessage logs when serializing or encoding a
 * message throws.
 */
package com.braviria.internal

internal object StoreMessageErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't store message"
    }
}
