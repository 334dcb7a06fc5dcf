package com.braviria.internal

import io.ktor.client.HttpClient
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/**
 * Downloads into a cache file, deleting a partial file only if the downloader flagged it.
 */
internal class FileDownloader(private val client: HttpClient) {
  suspend fun download(
      url: URL,
      destinationFile: File,
      maxRetries: Int,
      networkTimeoutMs: Long,
  ) {
    // Set from inside the download callback; decides whether a failed download leaves its file
    // behind.
    var shouldDelete = false
    try {
      withContext(ioDispatcher.value) {
        CacheFileDownloader(
                destinationFile = destinationFile,
                markForDeletion = { shouldDelete = true },
                client = client,
                url = url,
                maxRetries = maxRetries,
                networkTimeoutMs = networkTimeoutMs,
            )
            .download { downloadResult ->
              downloadResult.movedTo?.let { result ->
                when (result) {
                  is DownloadResultSuccess ->
                      Telemetry.CORE.log { ResponseCacheMessage(destinationFile.absolutePath) }
                  is DownloadResultFailure ->
                      Telemetry.CORE.log(result.throwable) { ResponseCacheErrorMessage }
                }
              }
            }
      }
    } catch (throwable: Exception) {
      // The file is removed only when marked and present; a delete failure is logged so the
      // original exception still propagates.
      if (shouldDelete && destinationFile.exists()) {
        try {
          destinationFile.delete()
        } catch (throwable: Exception) {
          Telemetry.CORE.log(throwable) { DeleteFileErrorMessage }
        }
      }
      // Rethrows after cleanup so callers still see the download failure.
      throw throwable
    }
  }
}
