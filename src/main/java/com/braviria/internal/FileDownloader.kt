/*
 * Downloads a URL into a cache file on the I/O dispatcher through CacheFileDownloader, logging the
 * cached path on success. On failure it deletes the destination only when the downloader set the
 * shared created flag, then rethrows the original exception. Clean-up runs after leaving the I/O
 * context, and a failed delete is logged and swallowed so it never hides the download error.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref

internal class FileDownloader(private val client: HttpClient) {
  suspend fun download(
      url: URL,
      destinationFile: File,
      maxRetries: Int,
      networkTimeoutMs: Long,
  ) {
    // Written inside the withContext block and read in the outer catch, so it must live outside
    // that block.
    var shouldDelete = false
    try {
      withContext(MainThreadUtils.ioDispatcher.value) {
        // Shared with CacheFileDownloader, which decides whether the file counts as created by
        // this download.
        val created = Ref.BooleanRef()
        try {
          CacheFileDownloader(destinationFile, created, client, url, maxRetries, networkTimeoutMs).run()
          LogCategory.CORE.log { ResponseCacheMessage(destinationFile.absolutePath) }
        } catch (e: Exception) {
          // Copies the flag out before rethrowing, because the Ref is not visible to the outer
          // catch.
          shouldDelete = created.element
          LogCategory.CORE.log(e) { ResponseCacheErrorMessage }
          throw e
        }
      }
    } catch (throwable: Exception) {
      // A file left absent by the failure needs no delete.
      if (shouldDelete && destinationFile.exists()) {
        try {
          destinationFile.delete()
        } catch (throwable: Exception) {
          LogCategory.CORE.log(throwable) { DeleteFileErrorMessage }
        }
      }
      throw throwable
    }
  }
}
