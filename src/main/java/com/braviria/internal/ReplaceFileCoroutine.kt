/*
 * Replaces an existing message file's content under the store's mutex, keeping the old content in
 * a ".tmp" sibling until the new save succeeds. It returns false when the file is missing, when a
 * leftover temp can't be removed, when the rename fails or when saving fails. After a failed save
 * it tries to move the temp back.
 */
package com.braviria.internal

import kotlinx.coroutines.sync.withLock
import java.io.File

internal suspend fun MessageFileStore.ReplaceFileCoroutine(
    name: String,
    message: ServerMessage,
): Boolean {
    return mutex.withLock {
        val file = File(directory.value, name)
        // Only replaces; a missing file is never created here.
        if (!file.exists()) return@withLock false

        val tmpFile = File(directory.value, "$name.tmp")
        if (tmpFile.exists()) {
            val deleted = try {
                tmpFile.delete()
            } catch (e: Exception) {
                LogCategory.CORE.log(e, DeleteFileErrorMessage)
                false
            }
            if (!deleted) return@withLock false
        }

        val renamed = try {
            file.renameTo(tmpFile)
        } catch (e: Exception) {
            LogCategory.CORE.log(e, RenameFileErrorMessage(file, tmpFile))
            false
        }
        if (!renamed) return@withLock false

        // On a failed save the old content is moved back from ".tmp".
        if ((MessageFileStore.saveMessage(file, message)).not()) {
            try {
                file.delete()
                tmpFile.renameTo(file)
            } catch (e: Exception) {
                LogCategory.CORE.log(e, RenameFileErrorMessage(tmpFile, file))
            }
            return@withLock false
        }

        // The result is whether the temp copy was deleted, so a new save can still report false; a
        // throw is logged and yields false.
        try {
            tmpFile.delete()
        } catch (e: Exception) {
            LogCategory.CORE.log(e, DeleteFileErrorMessage)
            false
        }
    }
}
