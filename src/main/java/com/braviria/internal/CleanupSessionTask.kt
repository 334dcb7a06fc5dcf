/*
 * Deletes the folder named by the bid id under the ad cache directory; a missing folder is
 * ignored, and a failed delete is reported.
 */
package com.braviria.internal

import java.io.File

/**
 * Removes the folder of one ad from the cache.
 */
internal class CleanupSessionTask(private val cache: AdInfoHolder, private val bidId: String) {
    fun run() {
        val dir = File(cache.cacheDir, bidId)
        if (dir.exists() && !dir.deleteRecursively()) {
            LogCategory.CORE.report(DeleteDirectoryErrorMessage)
        }
    }
}
