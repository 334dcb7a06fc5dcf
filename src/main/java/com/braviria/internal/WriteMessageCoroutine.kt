/*
 * Writes a message into the store's directory under a unique timestamp name while holding the
 * store's mutex, so concurrent writers cannot claim the same name. The message is saved to a .tmp
 * file, then renamed to the final name, which is returned. On failure it logs, deletes both files
 * and returns null.
 */
package com.braviria.internal

import kotlinx.coroutines.sync.withLock
import java.io.File

internal suspend fun MessageFileStore.writeMessage(message: ServerMessage): String? {
	mutex.withLock {
		var timestamp: String = ""
		var file: File? = null
		var tempUnsentMessageFile: File? = null
		try {
			timestamp = System.currentTimeMillis().toString()
			file = File(directory.value, timestamp)
			// If the first attempt file exists then add sequence to the timestamp.
			// Repeat the loop if file exists.
			while (file!!.exists()) {
				// Appending a digit makes a new candidate, e.g. 123 becomes 1231, then 12311,
				// until no file has that name.
				timestamp += "1"
				file = File(directory.value, timestamp)
			}
			// Saving under a .tmp name means the final name appears only after the rename, once
			// the content is complete.
			tempUnsentMessageFile = File(directory.value, "$timestamp.tmp")
			MessageFileStore.saveMessage(tempUnsentMessageFile, message).let { success ->
				if (!success) {
					throw IllegalStateException("write message($timestamp) to $tempUnsentMessageFile" +
						" failed")
				}
			}
			val isRenamed = try {
				tempUnsentMessageFile.renameTo(file)
			} catch (e: Exception) {
				LogCategory.CORE.log(e, RenameFileErrorMessage(tempUnsentMessageFile, file))
				false
			}
			if (isRenamed) {
				return timestamp
			} else {
				throw IllegalStateException("write message failed, couldn't rename " +
					"$tempUnsentMessageFile to $file")
			}
		} catch (e: Exception) {
			LogCategory.NETWORK.log(e, StoreErrorMessage)
		}
		if (file != null) {
			try {
				file.delete()
			} catch (e: Exception) {
				LogCategory.CORE.log(e, DeleteFileErrorMessage)
			}
		}
		if (tempUnsentMessageFile != null) {
			try {
				tempUnsentMessageFile.delete()
			} catch (e: Exception) {
				LogCategory.CORE.log(e, DeleteFileErrorMessage)
			}
		}
		return null
	}
}
