/*
 * Builds a message naming the storage file that could not be prepared.
 */
package com.braviria.internal

import java.io.File

internal class StorageErrorMessage(private val file: File) : () -> String {

    override fun invoke(): String =
        "Couldn't prepare storage file $file"
}
