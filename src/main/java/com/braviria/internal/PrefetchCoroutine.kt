/*
 * Loads the owner's repository and logs and swallows any Exception, so the calling coroutine does
 * not fail.
 */
package com.braviria.internal

internal class PrefetchCoroutine(private val owner: AdsCenterScope) {
    suspend fun run() {
        try {
            owner.repository.load()
        } catch (e: Exception) {
            LogCategory.ADS.report(e, DeleteAdvertsErrorMessage)
        }
    }
}
