/*
 * Supplies the fixed log message that MessageFileStore.deleteFile logs when deleting a file
 * throws.
 */
package com.braviria.internal

internal object DeleteFileErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't delete file"
    }
}
