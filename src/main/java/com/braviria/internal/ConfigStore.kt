/*
 * Saves and loads the remote config JSON in a fixed file under the files directory, which is
 * injected from the SDK's own Koin. I/O and parse failures are logged rather than thrown.
 */
package com.braviria.internal

import java.io.File
import org.json.JSONObject
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Keeps the last remote config as a JSON file, so a start without network uses it.
 */
internal class ConfigStore : KoinComponent {
    private val filesDir: File by inject(ApiModule.fileQualifier)

    private val file: File
        get() = File(filesDir, "braviria_config.json")

    override fun getKoin(): Koin = sdkKoin()

    fun save(json: JSONObject) {
        val target = file
        try {
            // mkdirs creates a missing files directory before the write.
            target.parentFile?.mkdirs()
            target.writeText(json.toString())
        } catch (e: Exception) {
            LogCategory.CORE.log(e, StorageErrorMessage(target))
        }
    }

    /**
     * Returns null in three separately logged cases: no file, an unreadable file, or text that is
     * not a JSON object.
     */
    fun load(): JSONObject? {
        val source = file
        if (!source.exists()) {
            LogCategory.CORE.log(NoJsonFileMessage(source))
            return null
        }
        val text = try {
            source.readText()
        } catch (e: Exception) {
            LogCategory.CORE.log(e, JsonFileReadErrorMessage(source))
            return null
        }
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            LogCategory.CORE.log(e, JsonFileBrokenMessage(source))
            null
        }
    }
}
