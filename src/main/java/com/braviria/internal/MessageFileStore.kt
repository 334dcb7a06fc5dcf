/*
 * Keeps queued server messages on disk, one file per message id, inside a directory resolved on
 * first use. saveMessage writes a message as Base64-encoded JSON. readAllMessages lists the ids in
 * sorted string order and skips ".tmp" names, deleteFile removes one file, and readBackgroundTask
 * clears any leftover ".tmp" files. The public mutex is never acquired by these methods.
 */
package com.braviria.internal

import android.content.Context
import android.util.Base64
import java.io.File
import kotlinx.coroutines.sync.Mutex

internal class MessageFileStore(context: Context) {
    /**
     * DirectoryProvider runs once, on the first access to directory.value; later calls reuse the
     * same File.
     */
    val directory = lazy(DirectoryProvider(context))

    val mutex = Mutex()

    /**
     * Resolves the id against the store directory, so an id that names no existing file leaves
     * nothing changed.
     */
    fun deleteFile(id: String) {
        val file = File(directory.value, id)

        try {
            // File.delete signals failure by returning false, and that result is ignored here;
            // only thrown exceptions, such as a SecurityException, get logged.
            file.delete()
        } catch (e: Exception) {
            LogCategory.CORE.log(e, DeleteFileErrorMessage)
        }
    }

    /**
     * The ids of the queued messages, oldest first.
     */
    fun readAllMessages(): List<String> =
        directory.value.list()?.filter { !it.endsWith(".tmp") }?.sorted() ?: emptyList()

    /**
     * Removes temporary files that an interrupted write left behind.
     */
    fun readBackgroundTask() {
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        // Each match is removed by name through deleteFile, so failures are logged per file.
        directory.value.listFiles { _, name -> name.endsWith(".tmp") }?.forEach { deleteFile(it.name) }
    }

    companion object {
        /**
         * Writes the message as Base64-encoded JSON into the given file.
         */
        fun saveMessage(file: File, message: ServerMessage): Boolean {
            // The nested try blocks split the failures: an error while serializing or encoding is
            // logged under NETWORK, while an error while writing is logged under CORE. Both paths
            // return false.
            return try {
                val stringData = message.toJson().toString()
                // Kotlin's toByteArray encodes as UTF-8 by default.
                val jsonBytes = stringData.toByteArray()

                // NO_WRAP keeps the Base64 output on a single line with no line breaks.
                val encoded = Base64.encode(jsonBytes, Base64.NO_WRAP)

                try {
                    // writeBytes replaces any existing content of the file.
                    file.writeBytes(encoded)

                    true
                } catch (e: Exception) {
                    LogCategory.CORE.log(e, WriteFileFailedMessage)

                    false
                }
            } catch (e: Exception) {
                LogCategory.NETWORK.log(e, StoreMessageErrorMessage)

                false
            }
        }
    }
}
