/*
 * Runs the cleanup task for one file on the IO dispatcher; any exception is logged with the file
 * name and not rethrown.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext

internal suspend fun AdsCenterScope.FileDeleteCoroutine(fileName: String) {
    try {
        withContext(MainThreadUtils.ioDispatcher.value) {
            CleanupSessionTask(repository, fileName).run()
        }
    } catch (e: Exception) {
        LogCategory.ADS.log(e, DeleteCacheErrorMessage(fileName))
    }
}
