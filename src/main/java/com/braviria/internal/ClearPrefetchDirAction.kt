/*
 * Deletes the prefetcher's prefetch directory as a suspend action, and only logs when the
 * directory is missing. Before deleting, it replaces a completed Job with a new one. A deletion
 * that fails or throws is logged and then ends in an IllegalStateException from check.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ClearPrefetchDirAction(
    private val prefetcher: AdInfoHolder
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (prefetcher.prefetchDir.exists().not()) {
            LogCategory.CORE.report(PrefetchDirMissingMessage)
        } else {
            // Only a completed job is replaced; an active job is kept.
            if (prefetcher.job.isCompleted) {
                prefetcher.job = Job()
            }

            val successful = try {
                prefetcher.prefetchDir.let {
                    // deleteRecursively returns false if anything is left behind; false is also
                    // used when the directory has gone since the first check.
                    if (it.exists() || it.isDirectory) {
                        it.deleteRecursively()
                    } else {
                        false
                    }
                }
            } catch (e: Exception) {
                LogCategory.CORE.report(
                    e,
                    DirDeletionErrorMessage
                )
                false
            }

            check(
                value = successful,
                lazyMessage = {
                    "Couldn't clear prefetch dir."
                }
            )
        }
    }
}
