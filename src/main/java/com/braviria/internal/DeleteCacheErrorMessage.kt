/*
 * Builds, on demand, the log text for a failed advertising-cache deletion.
 */
package com.braviria.internal

internal class DeleteCacheErrorMessage(private val cacheName: String) : () -> String {
    override fun invoke(): String {
        return "Couldn't delete advertising cache: $cacheName"
    }
}
