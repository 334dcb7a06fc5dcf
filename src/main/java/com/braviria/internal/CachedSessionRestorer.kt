/*
 * Scans the cache directory for ad sessions left over from earlier runs and settles each one.
 * Every entry must hold a non-empty data.json that parses; if it does not, the entry is deleted
 * and skipped. A valid session with a start signal file is reported as an error. A valid session
 * without one is reported as a loss with a skip-showing reason. Either way, its stored data is
 * then cleaned up by bid id.
 */
package com.braviria.internal

import com.braviria.internal.LogCategory.ADS
import com.braviria.internal.LogCategory.CORE
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.io.readText

import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class CachedSessionRestorer(private val cache: AdInfoHolder) {
    suspend fun restore() {
        val files = cache.cacheDir.listFiles()
        // Completion is signalled right after listing, before any session is reported or cleaned.
        cache.restoreCompletion.complete()

        // listFiles yields null if the directory is missing or cannot be read, and this ends the
        // restore just as an empty listing does.
        if (files == null || files.isEmpty()) {
            ADS.log {
                "No unconsumed ads."
            }
            return
        }
        // Each entry is paired with its data.json path. An entry that is a plain file has no such
        // child, so it falls into the deletion branch below.
        val sessionDirs = files.map { Pair(it, File(it, "data.json")) }
        for (dirPair in sessionDirs) {
            val sessionDir = dirPair.first
            val jsonFile = dirPair.second
            if (!jsonFile.exists() || !jsonFile.isFile) {
                ADS.log {
                    "$sessionDir doesn't have unconsumed JSON config"
                }
                // A failed deletion is logged and does not stop the scan of the remaining entries.
                try {
                    if (sessionDir.exists() || sessionDir.isDirectory) {
                        sessionDir.deleteRecursively()
                    }
                } catch (e: Exception) {
                    CORE.logError(e) {
                        "Unable to delete session directory"
                    }
                }
                continue
            }
            val jsonString = jsonFile.readText()
            if (jsonString.isEmpty()) {
                ADS.log {
                    "$jsonFile is broken"
                }
                try {
                    if (sessionDir.exists() || sessionDir.isDirectory) {
                        sessionDir.deleteRecursively()
                    }
                } catch (e: Exception) {
                    CORE.logError(e) {
                        "Unable to delete session directory"
                    }
                }
                continue
            }
            val sessionJson: CachedSession
            // Any exception from JSON parsing or from building CachedSession sends the directory
            // down the same deletion path.
            try {
                sessionJson = CachedSession(JSONObject(jsonString))
            } catch (e: Exception) {
                ADS.logError(e) {
                    "Unable read session JSON file $jsonFile"
                }
                try {
                    if (sessionDir.exists() || sessionDir.isDirectory) {
                        sessionDir.deleteRecursively()
                    }
                } catch (e: Exception) {
                    CORE.logError(e) {
                        "Unable to delete session directory"
                    }
                }
                continue
            }
            // A session that had already started is reported as an error, otherwise as skipped.
            val startSignalFile = File(sessionDir, "ads_start_signal")
            if (startSignalFile.exists()) {
                withContext(MainThreadUtils.ioDispatcher.value) {
                    AdErrorEventSender(
                        cache,
                        sessionJson.bidId,
                        AdResponseSessionErrorEvent()
                    ).send()
                }
            } else {
                val trackingUrls = sessionJson.lossUrls
                val serverPayload = sessionJson.serverPayload
                withContext(MainThreadUtils.ioDispatcher.value) {
                    // The bid id fills the slot that CacheFailureHandler fills with the session
                    // key.
                    AdLossNotifier(
                        cache,
                        sessionJson.bidId,
                        serverPayload,
                        trackingUrls,
                        CloseReason.SKIP_SHOWING
                    ).send()
                }
            }
            // Cleanup runs for both outcomes, keyed by the bid id, and only after the report has
            // returned.
            withContext(MainThreadUtils.ioDispatcher.value) {
                CleanupSessionTask(cache, sessionJson.bidId).run()
            }
        }
    }
}
