/*
 * Reads a cached server message by id on the IO dispatcher while holding the store's mutex. The
 * file holds Base64 of a JSON object that becomes a ServerMessage; every failure is logged and
 * returns null.
 */
package com.braviria.internal

import android.util.Base64
import com.braviria.internal.LogCategory.CORE
import com.braviria.internal.LogCategory.NETWORK
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MessageFileStore.getCachedMessage(id: String): ServerMessage? = withContext(MainThreadUtils.ioDispatcher.value) {
    mutex.withLock {
        try {
            val file = File(directory.value, id)

            if (!file.exists()) {
                throw FileNotFoundException("There is no message by id: $id in cache.")
            }

            val content: ByteArray = try {
                file.readBytes()
            } catch (ex: Exception) {
                CORE.log(ex, WriteBytesErrorMessage)
                byteArrayOf()
            }

            // Read errors became an empty array above, so unreadable and empty files both end here
            // and are kept on disk.
            if (content.isEmpty()) throw IllegalStateException("There is no data from file: $file")

            val str = try {
                Base64.decode(content, Base64.NO_WRAP).toString(Charsets.UTF_8)
            } catch (ex: Exception) {
                // Undecodable content is deleted before rethrowing, so later reads of this id find
                // no file.
                deleteFile(id)
                throw ex
            }
            if (str.isEmpty()) {
                deleteFile(id)
                throw IllegalStateException("Content from file is empty: $file")
            }
            val json = JSONObject(str)
            ServerMessage(buildMessageConfig(json))
        } catch (ex: Exception) {
            NETWORK.log(ex, ReadMessageErrorLog)
            null
        }
    }
}
