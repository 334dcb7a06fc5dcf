/*
 * Persists local notifications, keyed by id, to a file in the app's writable directory, encoded
 * with MRGS.encode and a key from MRGSDefine. Reading prefers the legacy list file when it holds
 * any notifications; only a successful write stores data in the new format and deletes the legacy
 * file. Both public methods are synchronized on the instance. Entries that fail to parse are
 * skipped one by one, so a single bad entry does not discard the others.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSList
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.notifications.MRGSPushNotification
import games.my.mrgs.utils.MRGSFileManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

@RestrictTo
internal class NotificationStorage(private val context: Context) {

    /**
     * Both paths are computed on first use, so the context is only asked for the writable
     * directory when the cache is touched.
     */
    private val cacheFilePath: String by lazy {
        MRGSFileManager.getWritableAppPath(context) + "local_notifications.data"
    }

    private val cacheFilePathLegacy: String by lazy {
        MRGSFileManager.getWritableAppPath(context) + "localPush.buf"
    }

    @Synchronized
    fun read(): Map<Int, MRGSPushNotification> {
        // The legacy file is read on every call, even once the new file exists.
        val legacy = readLegacy()

        // The legacy cache wins until write() replaces it with the new format.
        if (legacy.isNotEmpty()) {
            return legacy
        }

        val savedNotifications = mutableMapOf<Int, MRGSPushNotification>()
        try {
            val buffer = MRGSFileManager.readFile(cacheFilePath)
            // A missing or empty file leaves the map empty.
            if (buffer != null && buffer.isNotEmpty()) {
                val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()
                val decrypted = MRGS.decode(buffer, key)
                if (decrypted != null && decrypted.isNotEmpty()) {
                    val bufferJSON = JSONArray(String(decrypted))

                    for (i in 0 until bufferJSON.length()) {
                        try {
                            val json = bufferJSON.getJSONObject(i)
                            val notification = MRGSPushNotification.create(json.toString())
                            val id = notification.id
                            // With duplicate ids the later entry in the array replaces the earlier
                            // one.
                            savedNotifications[id] = notification
                        } catch (error: Exception) {
                            MRGSLog.error("MRGSNotification, couldn't parse notification, cause: ", error)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Failures in reading, decoding or parsing the array are logged and not thrown;
            // whatever was parsed before the failure is returned.
            MRGSLog.error("MRGSNotification, couldn't read local notifications, cause: ", error)
        }
        return savedNotifications
    }

    private fun readLegacy(): Map<Int, MRGSPushNotification> {
        val notifications = mutableMapOf<Int, MRGSPushNotification>()
        (MRGSList.open(cacheFilePathLegacy) as MRGSList<*>?)?.let {
            for (item in it) {
                try {
                    val notification = MRGSPushNotification.create(item.toString())
                    val id = notification.id
                    // Duplicate ids keep the last item, as in read().
                    notifications[id] = notification
                } catch (error: Exception) {
                    MRGSLog.error("MRGSNotification, couldn't parse legacy notification $item, cause: ", error)
                }
            }
        }
        return notifications
    }

    @Synchronized
    fun write(notifications: MutableMap<Int, MRGSPushNotification>) {
        val cacheJSON = JSONArray()
        for (notification in notifications.values) {
            try {
                // A notification whose json text does not parse is left out of the file.
                cacheJSON.put(JSONObject(notification.json))
            } catch (error: Exception) {
                MRGSLog.error("MRGSNotification, couldn't cache notification ${notification.json}, cause: ", error)
            }
        }

        try {
            val buffer = cacheJSON.toString()
            val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()
            val encrypted = MRGS.encode(buffer.toByteArray(), key)
            MRGSFileManager.writeFile(encrypted, cacheFilePath)

            // Reached only if encoding and writing did not throw, so after a failed write the
            // legacy file stays and still wins in read().
            if (MRGSFileManager.existFile(cacheFilePathLegacy)) {
                MRGSFileManager.deleteFileSilently(File(cacheFilePathLegacy))
            }

        } catch (error: Exception) {
            MRGSLog.error("MRGSNotification, couldn't cache local notifications, cause: ", error)
        }
    }

}
