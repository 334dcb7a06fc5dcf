/*
 * Downloads a URL into a cache file through a Ktor client, creating the file first if needed. A
 * shared flag records whether the file was newly created, and a separate writer saves the response
 * body.
 */
package com.braviria.internal

import io.ktor.client.request.prepareGet

import io.ktor.client.HttpClient
import java.io.File
import java.net.URL

import kotlin.jvm.internal.Ref

internal class CacheFileDownloader(
    private val cacheFile: File,
    private val cacheCreated: Ref.BooleanRef,
    private val client: HttpClient,
    private val url: URL,
    private val retryCount: Int,
    private val timeoutMillis: Long
) {

    suspend fun run() {
        LogCategory.NETWORK.debug(FileLoadStartMessage(url, cacheFile))

        if (!cacheFile.exists()) {
            // The flag is set before creation, so it stays true even if createNewFile fails and
            // check throws.
            cacheCreated.element = true
            check(cacheFile.createNewFile()) {
                "Could not create file: $cacheFile"
            }
        }
        // This check also rejects a path that already exists as a directory.
        check(cacheFile.isFile) { "Cache is not a file: $cacheFile" }

        client.prepareGet(url, RequestConfigLambda(timeoutMillis, retryCount)).execute { ResponseBodyWriter(cacheCreated.element, cacheFile, url).download(it) }
    }
}
